package com.belneto.whatsappcompanion.desktop

/**
 * Binds setForwardSearch to one chat state, so each invoke passes the search text.
 */
internal class SetForwardSearchCallback(
    private val receiver: DesktopChatState
) : Function1<String, Unit> {
    override fun invoke(item: String): Unit = receiver.setForwardSearch(item)
}
