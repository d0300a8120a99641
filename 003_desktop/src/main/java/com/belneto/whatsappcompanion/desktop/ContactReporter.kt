package com.belneto.whatsappcompanion.desktop

/**
 * Contact and report flag forwarded as given; false still calls reportContact.
 */
internal class ContactReporter(private val chatState: DesktopChatState) : (String, Boolean) -> Unit {
    override fun invoke(contact: String, report: Boolean) = chatState.reportContact(contact, report)
}
