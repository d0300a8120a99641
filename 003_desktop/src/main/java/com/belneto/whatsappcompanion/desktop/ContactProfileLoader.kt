/*
 * Zero-argument callback that calls chatState.loadContactProfile each time it is invoked.
 */
package com.belneto.whatsappcompanion.desktop

internal class ContactProfileLoader(private val chatState: DesktopChatState) : () -> Unit {
    override fun invoke() = chatState.loadContactProfile()
}
