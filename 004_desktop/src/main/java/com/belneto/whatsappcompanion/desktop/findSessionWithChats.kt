/*
 * Checks whether a session has importable chats and returns its session id if the fetch gives at
 * least one chat, else null.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.AccountSession
import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.fetchImportableChats
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun findSessionWithChats(
  session: AccountSession,
  config: AuthConfig
): String? =
  try {
    // The fetch runs on Dispatchers.IO so its blocking work stays off the caller's dispatcher.
    val chats =
      withContext(Dispatchers.IO) {
        fetchImportableChats(config, session.sessionId, 1)
      }
    if (chats.isNotEmpty()) session.sessionId else null
  } catch (error: CancellationException) {
    // Cancellation is rethrown so the coroutine still stops; otherwise the broad catch below would
    // swallow it.
    throw error
  } catch (ignored: Exception) {
    // Any other failure counts as a session without chats.
    null
  }
