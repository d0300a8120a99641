/*
 * Extension functions on DesktopChatState run a multi-step import wizard whose whole state lives
 * in the immutable importWizardState, replaced by copy on every change. Opening and dismissing
 * reset that state, and the setters record the source, single account, contents, directory and
 * passwords. Advancing moves between steps until the Encryption step, where it instead starts a
 * background history collection and archive export on the IO dispatcher. The busy flag blocks
 * opening and dismissing while that job runs. A captured sessionEpoch lets results from a changed
 * session be dropped.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.fetchChatPage
import com.belneto.whatsappcompanion.fetchMessages
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Without authConfig the wizard cannot fetch anything, so opening silently does nothing.
 */
internal fun DesktopChatState.openImportWizard() {
    if (authConfig == null) {
        return
    }
    if (importWizardState.busy) {
        return
    }
    resetImportWizardState()
    importWizardOpen = true
    loadAccountSessions()
}

/**
 * While busy, dismissal is ignored so the running export keeps its state until it finishes or
 * fails.
 */
internal fun DesktopChatState.dismissImportWizard() {
    if (importWizardState.busy) {
        return
    }
    resetImportWizardState()
}

internal fun DesktopChatState.selectImportWizardSource(source: ImportSource) {
    importWizardState = selectImportSource(importWizardState, source)
}

/**
 * Selection holds at most one account: toggling the selected id clears the set, and toggling any
 * other id replaces it, so {a} toggled with b becomes {b}.
 */
internal fun DesktopChatState.toggleImportWizardAccount(accountId: String) {
    importWizardState = importWizardState.copy(selectedAccountIds = if (accountId in importWizardState.selectedAccountIds) {
        emptySet()
    } else {
        setOf(accountId)
    })
}

internal fun DesktopChatState.selectImportWizardContents(contents: ImportContents) {
    importWizardState = importWizardState.copy(contents = contents)
}

internal fun DesktopChatState.setImportWizardDirectory(directory: File?) {
    importWizardState = importWizardState.copy(saveDirectory = directory?.absolutePath)
}

internal fun DesktopChatState.setImportWizardPassword(password: String, again: Boolean = false) {
    importWizardState = if (again) {
        importWizardState.copy(passwordAgain = password)
    } else {
        importWizardState.copy(password = password)
    }
}

internal fun DesktopChatState.backImportWizardStep() {
    importWizardState = importWizardState.copy(step = previousImportWizardStep(importWizardState))
}

/**
 * At the Encryption step the step is not advanced here; it moves to Done only when the export
 * succeeds.
 */
internal fun DesktopChatState.advanceImportWizard() {
    if (!canAdvanceImportWizard(importWizardState)) {
        return
    }
    if (importWizardState.step == ImportWizardStep.Encryption) {
        runImportExport()
    } else {
        importWizardState = importWizardState.copy(step = nextImportWizardStep(importWizardState))
    }
}

private fun DesktopChatState.runImportExport() {
    // Any missing precondition returns before busy is set, leaving the wizard unchanged with no
    // error shown.
    val config = authConfig ?: return
    val state = importWizardState
    val source = state.source ?: return
    val directoryPath = state.saveDirectory ?: return
    val directory = File(directoryPath)
    val accountId = state.selectedAccountIds.firstOrNull() ?: return
    // Falls back to the raw account id when no loaded session matches it.
    val label = accountSessions.firstOrNull { it.sessionId == accountId }?.let(::accountSessionTitle) ?: accountId
    // Captured before launching so the coroutine can tell whether the session changed while it
    // worked.
    val stateEpoch = sessionEpoch
    importWizardState = state.copy(busy = true)
    importWizardError = null
    importWizardOutcome = null
    scope.launch {
        try {
            val (collected, outcome) = withContext(Dispatchers.IO) {
                val collected = collectAccountHistory(
                    accountId = accountId,
                    displayLabel = label,
                    source = source,
                    fetchChatsFor = { fetchChatPage(config) },
                    fetchMessagesFor = { chatId, before -> fetchMessages(config, chatId, before) },
                )
                // Only one history is exported because the selection never holds more than one
                // account.
                val outcome = exportFcaArchives(
                    accountHistories = listOf(collected.history),
                    contents = state.contents,
                    directory = directory,
                    password = state.password.toCharArray(),
                    completeness = collected.toCompleteness(),
                )
                collected to outcome
            }
            // Drop results that arrive after the session has changed.
            if (stateEpoch != sessionEpoch) {
                return@launch
            }
            importWizardOutcome = outcome
            // When collection was incomplete, the error lists each cause found, such as 2 failed
            // reads and 1 truncated chat; the outcome is still kept and shown.
            importWizardError = if (!collected.isComplete) buildString {
                append("部分聊天未能完整导出：")
                if (!collected.attemptedAllInScope) {
                    append("会话列表未列尽；")
                }
                if (collected.failedChats.isNotEmpty()) {
                    append("读取失败 ${collected.failedChats.size} 个")
                }
                if (collected.truncatedChats.isNotEmpty()) {
                    append(" 截断 ${collected.truncatedChats.size} 个")
                }
            } else {
                null
            }
            // Passwords are cleared from state once the archives are written.
            importWizardState = importWizardState.copy(
                step = ImportWizardStep.Done,
                password = "",
                passwordAgain = "",
                busy = false,
            )
            status = "Archived ${outcome.archives.sumOf { it.files.size }} volume(s) to ${outcome.directory}"
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // A failure from a stale session is also ignored; otherwise busy is cleared and
            // passwords are kept, so the user can retry from the same step.
            if (stateEpoch != sessionEpoch) {
                return@launch
            }
            importWizardError = userFacingDialogError(error, "Export failed")
            importWizardState = importWizardState.copy(busy = false)
            status = "Import export failed"
        }
    }
}

internal fun DesktopChatState.importWizardAccountOptions(): List<ImportAccountOption> {
    // No source gives no options, and WECHAT has no matching session channel, so it also yields an
    // empty list.
    val channel = when (importWizardState.source ?: return emptyList()) {
        ImportSource.WHATSAPP -> "whatsapp"
        ImportSource.TELEGRAM -> "telegram"
        ImportSource.FLORE -> "flore"
        ImportSource.WECHAT -> return emptyList()
    }
    // Sessions match the channel name ignoring case, so "WhatsApp" and "whatsapp" both qualify.
    return accountSessions
        .filter { session -> session.channelType.equals(channel, ignoreCase = true) }
        .map { session -> ImportAccountOption(session.sessionId, accountSessionTitle(session), session.sessionStatus, session.isActive) }
}
