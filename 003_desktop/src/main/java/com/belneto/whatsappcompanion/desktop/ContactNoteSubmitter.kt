/*
 * String callback that submits the given note through chatState.submitContactNote.
 */
package com.belneto.whatsappcompanion.desktop

internal class ContactNoteSubmitter(private val chatState: DesktopChatState) : (String) -> Unit {
    override fun invoke(note: String) = chatState.submitContactNote(note)
}
