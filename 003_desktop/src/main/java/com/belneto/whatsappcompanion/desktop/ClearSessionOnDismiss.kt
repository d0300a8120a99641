/*
 * Resets state tied to the current session when it is dismissed: the avatar cache is emptied, the
 * history import session id is cleared and the Telegram import wizard is closed.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.runtime.MutableState

// Resets per-session UI state; account dialogs are closed once no auth config is left.
internal class ClearSessionOnDismiss(
  private val state: DesktopChatState,
  private val accountDisconnectFlow: AccountDisconnectFlow,
  private val accountDeleteHistoryFlow: AccountDeleteHistoryFlow,
  private val adoptStagingFlow: AdoptStagingFlow,
  private val historyImportSessionId: MutableState<String?>,
) {
  suspend operator fun invoke() {
    DesktopAvatarCache.clear()
    historyImportSessionId.value = null
    state.dismissTelegramImportWizard()
    // The account dialogs stay open while an auth config is still set.
    if (state.authConfig == null) {
      accountDisconnectFlow.dismiss()
      accountDeleteHistoryFlow.dismiss()
      adoptStagingFlow.dismiss()
    }
  }
}
