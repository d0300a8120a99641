/*
 * Zero-argument callback that calls chatState.clearContactProfile each time it is invoked.
 */
package com.belneto.whatsappcompanion.desktop

internal class ContactProfileClearer(private val chatState: DesktopChatState) : () -> Unit {
    override fun invoke() = chatState.clearContactProfile()
}
