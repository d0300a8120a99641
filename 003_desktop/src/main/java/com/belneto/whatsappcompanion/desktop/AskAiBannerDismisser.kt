/*
 * Function object that forwards each no-argument call to chatState.dismissAskAiBanner.
 */
package com.belneto.whatsappcompanion.desktop

internal class AskAiBannerDismisser(private val chatState: DesktopChatState) : () -> Unit {
    override fun invoke() = chatState.dismissAskAiBanner()
}
