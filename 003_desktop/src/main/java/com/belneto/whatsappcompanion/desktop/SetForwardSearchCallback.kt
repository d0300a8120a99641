/*
 * Wraps state.setForwardSearch as a one-argument function that passes each query string through
 * unchanged.
 */
package com.belneto.whatsappcompanion.desktop

internal class SetForwardSearchCallback(
    private val state: DesktopChatState
) : Function1<String, Unit> {
    override fun invoke(query: String): Unit = state.setForwardSearch(query)
}
