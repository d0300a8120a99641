/*
 * Runs a file-import wizard on DesktopChatState that moves from picking files, to entering a
 * credential, to showing a result. Every entry point returns early while fcaImportOpening is set,
 * so the wizard cannot change state during a read. openPickedFcaArchive reads the picked volumes
 * on the IO dispatcher and passes them, with the current chats, to openFcaArchive. It then stores
 * either the result or a user-facing error. A request counter ties each background read to the
 * wizard state that started it.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.FcaArchiveCredential
import com.belneto.whatsappcompanion.FcaImportResult
import com.belneto.whatsappcompanion.FcaLocalChat
import com.belneto.whatsappcompanion.openFcaArchive
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun DesktopChatState.openFcaImportWizard() {
    if (fcaImportOpening) return
    resetFcaImportState()
    fcaImportWizardOpen = true
}

fun DesktopChatState.dismissFcaImportWizard() {
    if (fcaImportOpening) return
    resetFcaImportState()
}

fun DesktopChatState.setFcaImportFiles(files: List<File>) {
    // Files are accepted only on the PickFiles step, and a new pick clears any earlier error.
    if (fcaImportOpening || fcaImportStep != FcaImportWizardStep.PickFiles) return
    fcaImportFiles = files
    fcaImportFileNames = files.map { it.name }
    fcaImportError = null
}

fun DesktopChatState.advanceFcaImportToCredential() {
    // An empty selection keeps the wizard on PickFiles, since there would be no volumes to read.
    if (fcaImportOpening || fcaImportFiles.isEmpty()) return
    fcaImportStep = FcaImportWizardStep.Credential
}

fun DesktopChatState.backFcaImportStep() {
    if (fcaImportOpening) return
    // Only the Credential step goes back to PickFiles; from Result this does nothing.
    if (fcaImportStep == FcaImportWizardStep.Credential) {
        fcaImportStep = FcaImportWizardStep.PickFiles
    }
}

fun DesktopChatState.openPickedFcaArchive(credential: FcaArchiveCredential) {
    val pickedFiles = fcaImportFiles
    if (fcaImportOpening || pickedFiles.isEmpty()) return
    if (fcaImportStep != FcaImportWizardStep.Credential) return
    fcaImportRequestId += 1
    // Results of an import superseded by a newer request are ignored.
    val requestId = fcaImportRequestId
    fcaImportOpening = true
    fcaImportResult = null
    fcaImportError = null
    fcaImportStep = FcaImportWizardStep.Result
    scope.launch {
        try {
            val result = withContext(Dispatchers.IO) {
                // Each picked file is read fully into memory as one volume, in the order it was
                // picked.
                val volumeBytes = pickedFiles.map { file -> file.readBytes() }
                openFcaArchive(
                    volumes = volumeBytes,
                    credential = credential,
                    existing = chats.map { chat ->
                        FcaLocalChat(
                            chatId = chat.chatId,
                            externalChatId = chat.externalChatId,
                            messageExternalIds = emptySet(),
                        )
                    },
                )
            }
            if (requestId == fcaImportRequestId) fcaImportResult = result
        } catch (cancellation: CancellationException) {
            // Cancellation is rethrown so the coroutine stops instead of reporting a read failure.
            throw cancellation
        } catch (error: Exception) {
            if (requestId == fcaImportRequestId) {
                fcaImportError = userFacingDialogError(error, "Read failed")
            }
        } finally {
            // The busy flag is cleared only if this read is still the current request.
            if (requestId == fcaImportRequestId) {
                fcaImportOpening = false
            }
        }
    }
}
