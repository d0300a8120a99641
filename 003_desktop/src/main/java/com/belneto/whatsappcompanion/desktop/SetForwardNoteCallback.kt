/*
 * Wraps state.setForwardNote as a one-argument function that passes each note string through.
 */
package com.belneto.whatsappcompanion.desktop

internal class SetForwardNoteCallback(
    private val state: DesktopChatState
) : Function1<String, Unit> {
    override fun invoke(note: String): Unit = state.setForwardNote(note)
}
