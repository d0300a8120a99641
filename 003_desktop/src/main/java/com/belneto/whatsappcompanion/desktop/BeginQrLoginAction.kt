/*
 * Suspends while the shared chat state runs beginQrLoginIfPackaged, adding nothing else.
 */
package com.belneto.whatsappcompanion.desktop

internal suspend fun beginQrLoginAction(
    state: DesktopChatState
) {
    state.beginQrLoginIfPackaged()
}
