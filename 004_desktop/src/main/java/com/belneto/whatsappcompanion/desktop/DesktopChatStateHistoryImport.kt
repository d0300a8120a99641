/*
 * Extension functions on DesktopChatState run a two-step history import: first they load the chats
 * a session can import, then they import a chosen subset. Each one sets its busy flag and clears
 * the old result and error before launching in scope. The network call runs on Dispatchers.IO, and
 * results are written back only while sessionEpoch, authConfig and importHistorySessionId still
 * match the values captured at launch. importSelectedChats needs loadImportableChats to have set
 * importHistorySessionId to the same trimmed id first.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.canImportHistoryChatCount
import com.belneto.whatsappcompanion.fetchImportableChats
import com.belneto.whatsappcompanion.importHistoryChats
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun DesktopChatState.loadImportableChats(sessionId: String) {
    val config = authConfig ?: return
    val id = sessionId.trim()
    // A repeat load for the same session is skipped while one is running, but a different id
    // starts a new load, because && binds tighter than ||.
    if (id.isEmpty() || importing || loadingImportable && importHistorySessionId == id) return
    val epoch = sessionEpoch
    importHistorySessionId = id
    loadingImportable = true
    importableChats = emptyList()
    importResult = null
    importHistoryError = null
    scope.launch {
        try {
            val chats = withContext(Dispatchers.IO) {
                fetchImportableChats(config, id)
            }
            // Ignore results that arrive after the session or history target has changed.
            if (epoch != sessionEpoch || authConfig != config || importHistorySessionId != id) return@launch
            importableChats = chats
        } catch (err: CancellationException) {
            // Cancellation is rethrown so it is never shown to the user as a dialog error.
            throw err
        } catch (err: Exception) {
            if (epoch != sessionEpoch || authConfig != config || importHistorySessionId != id) return@launch
            importHistoryError = userFacingDialogError(err, "Something went wrong. Please try again.")
            status = "History chat load failed"
        } finally {
            // Only a request that still owns the current target clears the flag, so a stale
            // request cannot end a newer load's busy state.
            if (epoch == sessionEpoch && authConfig == config && importHistorySessionId == id) {
                loadingImportable = false
            }
        }
    }
}

fun DesktopChatState.importSelectedChats(sessionId: String, externalChatIds: Set<String>) {
    val config = authConfig ?: return
    val id = sessionId.trim()
    // The import must target the same id the importable list was loaded for.
    if (id.isEmpty() || importHistorySessionId != id || importing || !canImportHistoryChatCount(externalChatIds.size)) return
    val epoch = sessionEpoch
    importing = true
    importResult = null
    importHistoryError = null
    scope.launch {
        try {
            val result = withContext(Dispatchers.IO) {
                importHistoryChats(
                    config,
                    id,
                    externalChatIds.toList(),
                )
            }
            if (epoch != sessionEpoch || authConfig != config || importHistorySessionId != id) return@launch
            importResult = result
            // Chats whose id is the first element of a pair in result.imported are dropped from
            // the list.
            importableChats = importableChats.filterNot { chat -> chat.externalChatId in result.imported.map { it.first }.toSet() }
            val summary = summarizeHistoryImport(result)
            status = "History import finished: ${summary.successCount} succeeded, ${summary.emptyCount} had no new messages, ${summary.failureCount} failed"
            // The chat list is reloaded only when at least one message was imported.
            if (summary.messageCount > 0) loadChats(config)
        } catch (err: CancellationException) {
            throw err
        } catch (err: Exception) {
            if (epoch != sessionEpoch || authConfig != config || importHistorySessionId != id) return@launch
            importHistoryError = userFacingDialogError(err, "Something went wrong. Please try again.")
            status = "History import failed"
        } finally {
            if (epoch == sessionEpoch && authConfig == config && importHistorySessionId == id) {
                importing = false
            }
        }
    }
}
