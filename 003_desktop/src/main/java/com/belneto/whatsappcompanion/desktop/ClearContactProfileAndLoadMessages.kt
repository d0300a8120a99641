/*
 * Suspending callback that first clears the contact profile on the state and then loads messages,
 * in that order.
 */
package com.belneto.whatsappcompanion.desktop

import kotlinx.coroutines.CoroutineScope

internal class ClearContactProfileAndLoadMessages(
    private val state: DesktopChatState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        state.clearContactProfile()
        state.loadMessages()
    }
}
