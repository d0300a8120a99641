/*
 * Runs a multi-step wizard that imports a Telegram Desktop export into an account session, written
 * as extension functions that read and write the telegramImport fields of DesktopChatState. The
 * user opens the wizard and picks an export directory, whose result.json is parsed on the IO
 * dispatcher. Then they pick the sender who is "self" where needed, pick a target session, and
 * confirm a staged upload. Parsing and uploading each raise telegramImportRequestId and capture
 * sessionEpoch, so only the latest request in the current session may publish results or clear its
 * busy flag. While an upload is running, open, dismiss, back and directory loading are ignored.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.TelegramStorageQuotaException
import com.belneto.whatsappcompanion.parseTelegramExport
import com.belneto.whatsappcompanion.stageTelegramHistory
import com.belneto.whatsappcompanion.toStaging
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun DesktopChatState.openTelegramImportWizard() {
    if (authConfig == null || telegramImportUploading) {
        return
    }
    resetTelegramImportState()
    telegramImportWizardOpen = true
}

fun DesktopChatState.dismissTelegramImportWizard() {
    if (telegramImportUploading) {
        return
    }
    resetTelegramImportState()
}

fun DesktopChatState.loadTelegramExportDirectory(dir: File) {
    if (telegramImportParsing || telegramImportUploading) {
        return
    }
    // Suppose the id was 4: this parse takes 5. A later confirm would raise it to 6, and this
    // parse's result would then be dropped when it arrives.
    val epoch = sessionEpoch
    telegramImportRequestId += 1
    val requestId = telegramImportRequestId
    telegramImportDir = dir.absolutePath
    telegramImportParsing = true
    telegramImportParseError = null
    // Clears the previous chat, self pick and upload outcome, so nothing from an earlier directory
    // shows up alongside the new parse.
    telegramImportChat = null
    telegramImportSelfFromId = null
    telegramImportError = null
    telegramImportQuotaError = null
    telegramImportResult = null
    scope.launch {
        try {
            val outcome = withContext(Dispatchers.IO) {
                val resultFile = File(dir, "result.json")
                if (!resultFile.isFile) {
                    // A missing or non-regular result.json yields null, which is shown as a parse
                    // error below rather than thrown.
                    return@withContext null
                }
                parseTelegramExport(resultFile.readText())
            }
            // Ignore results from a superseded request or session.
            if (epoch != sessionEpoch || requestId != telegramImportRequestId) {
                return@launch
            }
            if (outcome == null) {
                telegramImportParseError = "所选目录中没有 result.json,请确认这是 Telegram Desktop 的导出目录"
            } else {
                telegramImportChat = outcome
                telegramImportStep = TelegramImportWizardStep.Preview
            }
        } catch (error: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being shown as a parse
            // failure.
            throw error
        } catch (error: Exception) {
            if (epoch == sessionEpoch && requestId == telegramImportRequestId) {
                telegramImportParseError = userFacingDialogError(error, "解析失败")
            }
        } finally {
            // Only the current request clears the flag, so a superseded parse cannot mark a newer
            // one as finished.
            if (epoch == sessionEpoch && requestId == telegramImportRequestId) {
                telegramImportParsing = false
            }
        }
    }
}

fun DesktopChatState.selectTelegramImportSelf(fromId: String?) {
    telegramImportSelfFromId = fromId
}

fun DesktopChatState.advanceTelegramImportToSessions() {
    val chat = telegramImportChat ?: return
    // A null self id is accepted only when telegramImportRequiresSelfPick says no pick is required
    // for this chat.
    if (telegramImportRequiresSelfPick(chat) && telegramImportSelfFromId == null) {
        return
    }
    telegramImportStep = TelegramImportWizardStep.PickSession
    // Each pass through this step requires the target session to be picked again.
    telegramImportTargetSessionId = null
    loadAccountSessions()
}

fun DesktopChatState.selectTelegramImportSession(sessionId: String) {
    telegramImportTargetSessionId = sessionId
}

fun DesktopChatState.advanceTelegramImportToConfirm() {
    if (telegramImportTargetSessionId == null) {
        return
    }
    telegramImportError = null
    telegramImportQuotaError = null
    telegramImportResult = null
    telegramImportStep = TelegramImportWizardStep.Confirm
}

fun DesktopChatState.backTelegramImportStep() {
    if (telegramImportUploading) {
        return
    }
    // Going back keeps the chat, self pick and target session. PickDirectory has no earlier step,
    // so it stays where it is.
    telegramImportStep = when (telegramImportStep) {
        TelegramImportWizardStep.PickDirectory -> TelegramImportWizardStep.PickDirectory
        TelegramImportWizardStep.Preview -> TelegramImportWizardStep.PickDirectory
        TelegramImportWizardStep.PickSession -> TelegramImportWizardStep.Preview
        TelegramImportWizardStep.Confirm -> TelegramImportWizardStep.PickSession
    }
}

fun DesktopChatState.confirmTelegramImport() {
    val config = authConfig ?: return
    val chat = telegramImportChat ?: return
    // The trimmed id is what gets uploaded; a null, empty or whitespace-only id aborts.
    val sessionId = telegramImportTargetSessionId?.trim()
    if (sessionId.isNullOrEmpty()) {
        return
    }
    // Accepts only the Confirm step with no upload running, so repeated clicks start one upload.
    if (telegramImportStep != TelegramImportWizardStep.Confirm || telegramImportUploading) {
        return
    }
    if (telegramImportRequiresSelfPick(chat) && telegramImportSelfFromId == null) {
        return
    }
    // Captured before launch, so a self pick changed during the upload does not affect it.
    val selfFromId = telegramImportSelfFromId
    val epoch = sessionEpoch
    telegramImportRequestId += 1
    val requestId = telegramImportRequestId
    telegramImportUploading = true
    telegramImportError = null
    telegramImportQuotaError = null
    telegramImportResult = null
    scope.launch {
        try {
            val result = withContext(Dispatchers.IO) {
                // Both the conversion and the upload run off the main thread, with the chat sent
                // as a single staging entry.
                val staging = chat.toStaging(selfFromId)
                stageTelegramHistory(config, sessionId, listOf(staging))
            }
            // Ignore results from a superseded request or session.
            if (epoch != sessionEpoch || requestId != telegramImportRequestId) {
                return@launch
            }
            telegramImportResult = result
            // Falls back to the local message count when stagedMessages is null. For example, null
            // with 120 messages and 2 batches reads "staged 120 messages in 2 batch(es)".
            status = "Telegram import staged ${result.stagedMessages ?: chat.messages.size} messages in ${result.batches} batch(es)"
        } catch (error: CancellationException) {
            throw error
        } catch (error: TelegramStorageQuotaException) {
            if (epoch == sessionEpoch && requestId == telegramImportRequestId) {
                telegramImportQuotaError = error.quota
                status = "Telegram import failed: storage quota exceeded"
            }
        } catch (error: Exception) {
            if (epoch == sessionEpoch && requestId == telegramImportRequestId) {
                telegramImportError = userFacingDialogError(error, "Something went wrong. Please try again.")
                status = "Telegram import failed"
            }
        } finally {
            if (epoch == sessionEpoch && requestId == telegramImportRequestId) {
                telegramImportUploading = false
            }
        }
    }
}
