/*
 * Loads the account's session list by handing the config straight to fetchAccountSessions.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.AccountSession
import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.fetchAccountSessions

private suspend fun loadSessionList(config: AuthConfig): List<AccountSession> =
  fetchAccountSessions(config)
