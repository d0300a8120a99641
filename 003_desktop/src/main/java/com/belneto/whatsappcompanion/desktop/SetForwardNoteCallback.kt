package com.belneto.whatsappcompanion.desktop

/**
 * Binds setForwardNote to one state, and each invoke passes the new note text.
 */
internal class SetForwardNoteCallback(
    private val receiver: DesktopChatState
) : Function1<String, Unit> {
    override fun invoke(item: String): Unit = receiver.setForwardNote(item)
}
