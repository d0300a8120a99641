package com.belneto.whatsappcompanion.desktop

/**
 * Reason and also-block flag forwarded as given; false still calls reportContact.
 */
internal class ContactReporter(private val chatState: DesktopChatState) : (String, Boolean) -> Unit {
    override fun invoke(reason: String, alsoBlock: Boolean) = chatState.reportContact(reason, alsoBlock)
}
