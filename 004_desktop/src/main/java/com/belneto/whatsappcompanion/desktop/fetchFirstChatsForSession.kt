/*
 * Fetches the importable chats for a session by passing its session id and the fixed value 1 to
 * fetchImportableChats.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.AccountSession
import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.ImportableChat
import com.belneto.whatsappcompanion.fetchImportableChats

private suspend fun fetchFirstChatsForSession(
  config: AuthConfig,
  session: AccountSession
): List<ImportableChat> =
  fetchImportableChats(config, session.sessionId, 1)
