/*
 * Drives a three-step dialog for importing `.fca` archives: choosing volumes, entering a password
 * or recovery code, then showing progress, an error or the outcome. Steps, picked files, the
 * in-flight flag, the error and the result all come in from the caller, who moves between steps
 * through the callbacks. Only the credential route and the typed secret live here, remembered at
 * dialog level. The credential is built when the user clicks open and handed to `onOpen`, and the
 * result step later renders whatever `FcaImportResult` the caller passes back as text lines.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.belneto.whatsappcompanion.FcaArchiveCredential
import com.belneto.whatsappcompanion.FcaCredentialRoute
import com.belneto.whatsappcompanion.FcaImportResult

/** Renders an [FcaImportResult] as the lines shown in the dialog body. */
fun fcaImportResultLines(result: FcaImportResult): List<String> =
    when (result) {
        is FcaImportResult.Ready -> fcaReadyLines(result.plan)
        is FcaImportResult.Refused -> fcaRefusalLines(result.reason)
    }

/**
 * The `.fca` import wizard — three steps in one dialog, advancing in place:
 *  1. pick files — one or more `.fca` volumes;
 *  2. credential (password or recovery code);
 *  3. result — progress while opening, the open error, or the result lines.
 */
@Composable
fun FcaImportWizardDialog(
    step: FcaImportWizardStep,
    fileNames: List<String>,
    opening: Boolean,
    openError: String?,
    result: FcaImportResult?,
    onDismiss: () -> Unit,
    onPickFiles: () -> Unit,
    onAdvanceToCredential: () -> Unit,
    onBack: () -> Unit,
    onOpen: (FcaArchiveCredential) -> Unit,
    onOpenExportWizard: () -> Unit,
    onOpenTelegramImport: () -> Unit,
) {
    // Remembered above the step switch, so the chosen route and typed text survive going back to
    // file picking and forward again.
    var route by remember { mutableStateOf(FcaCredentialRoute.PASSWORD) }
    var secret by remember { mutableStateOf("") }
    // Dismiss is a no-op while a decrypt is in flight; the credential buffer
    // clears on open.
    val guardedDismiss = remember(opening, onDismiss) {
        { if (!opening) onDismiss() }
    }
    // Keyed only on `onOpen`, yet route and secret are read through their state delegates when
    // clicked, so the lambda always sees the current values rather than those from its first
    // composition.
    val openClick = remember(onOpen) {
        {
            // A password keeps surrounding spaces and is passed as a char array, while a recovery
            // code is trimmed first, e.g. "  abc  " becomes "abc".
            val credential = when (route) {
                FcaCredentialRoute.PASSWORD -> FcaArchiveCredential.Password(secret.toCharArray())
                FcaCredentialRoute.RECOVERY_CODE -> FcaArchiveCredential.RecoveryCode(secret.trim())
            }
            // Cleared before handing off, so the field is empty if the user comes back to this
            // step, and the open button disables itself because a blank secret fails its enable
            // check.
            secret = ""
            onOpen(credential)
        }
    }
    // Outside clicks and the back gesture go through `guardedDismiss`, but the Cancel and Done
    // buttons call `onDismiss` directly and rely on their own enabled flags instead.
    AlertDialog(
        onDismissRequest = guardedDismiss,
        title = { Text("导入 .fca 档案") },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The body and both button rows each switch on the same `step`, so adding a step
                // means adding a branch in all three places.
                when (step) {
                    FcaImportWizardStep.PickFiles -> FcaImportPickFilesContent(
                        fileNames = fileNames,
                        onPickFiles = onPickFiles,
                        onOpenExportWizard = onOpenExportWizard,
                        onOpenTelegramImport = onOpenTelegramImport,
                    )
                    // Route and secret are passed down as plain values and written back only
                    // through these setters, so this dialog stays the single owner of the
                    // credential state.
                    FcaImportWizardStep.Credential -> {
                        // Remembered once so the callbacks stay stable across
                        // recompositions.
                        val onRouteChange = remember { { r: FcaCredentialRoute -> route = r } }
                        val onSecretChange = remember { { s: String -> secret = s } }
                        FcaImportCredentialContent(
                            route = route,
                            secret = secret,
                            onRouteChange = onRouteChange,
                            onSecretChange = onSecretChange,
                        )
                    }
                    FcaImportWizardStep.Result -> FcaImportResultContent(
                        opening = opening,
                        openError = openError,
                        result = result,
                    )
                }
            }
        },
        confirmButton = {
            when (step) {
                // Next stays disabled until at least one volume has been picked, so the credential
                // step is never reached with an empty selection.
                FcaImportWizardStep.PickFiles -> TextButton(
                    onClick = onAdvanceToCredential,
                    enabled = fileNames.isNotEmpty(),
                ) { Text("下一步") }
                // Enabled only for a non-blank secret with no open in progress, so a second
                // decrypt cannot start while one is running.
                FcaImportWizardStep.Credential -> TextButton(
                    onClick = openClick,
                    enabled = secret.isNotBlank() && !opening,
                ) { Text("打开") }
                // Done is held disabled while opening, which, together with the guarded dismiss
                // request, keeps the dialog up until the decrypt finishes.
                FcaImportWizardStep.Result -> TextButton(
                    onClick = onDismiss,
                    enabled = !opening,
                ) { Text("完成") }
            }
        },
        dismissButton = {
            when (step) {
                // On the first step nothing is in flight, so Cancel can close the dialog without a
                // guard.
                FcaImportWizardStep.PickFiles -> TextButton(onClick = onDismiss) { Text("取消") }
                // Back is disabled during an open, so the user cannot leave the credential step
                // while its credential is being used.
                FcaImportWizardStep.Credential -> TextButton(
                    onClick = onBack,
                    enabled = !opening,
                ) { Text("返回") }
                // No dismiss button on the Result step; the confirm button closes
                // the dialog.
                FcaImportWizardStep.Result -> Unit
            }
        },
    )
}

@Composable
private fun FcaImportPickFilesContent(
    fileNames: List<String>,
    onPickFiles: () -> Unit,
    onOpenExportWizard: () -> Unit,
    onOpenTelegramImport: () -> Unit,
) {
    // Tells the user that one archive may be split into several time-based volumes and that all of
    // them should be selected together.
    Text("一份 .fca 档案可能按时间分成了好几卷,请把这份档案的卷一起选进来(可多选)。")
    OutlinedButton(onClick = onPickFiles) { Text("选择 .fca 文件…") }
    if (fileNames.isNotEmpty()) {
        Text("已选 ${fileNames.size} 卷:")
        // Caps the picked-file list at 160 dp and lets it scroll, so many volumes do not push the
        // buttons out of the dialog.
        Box(modifier = Modifier.fillMaxWidth().heightIn(max = 160.dp)) {
            Column(
                modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                fileNames.forEach { name ->
                    Text(
                        text = "- $name",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
    // The other ways in: making a package from a linked account, or a Telegram Desktop export.
    TextButton(onClick = onOpenExportWizard) { Text("从账号导出迁移包…") }
    // These two buttons only hand control to other flows through the caller's callbacks; this
    // dialog does not close itself here.
    TextButton(onClick = onOpenTelegramImport) { Text("导入 Telegram Desktop 导出目录…") }
}

@Composable
private fun FcaImportCredentialContent(
    route: FcaCredentialRoute,
    secret: String,
    onRouteChange: (FcaCredentialRoute) -> Unit,
    onSecretChange: (String) -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Each radio lambda is re-created only when `onRouteChange` changes, which the parent
        // keeps stable.
        val choosePassword = remember(onRouteChange) { { onRouteChange(FcaCredentialRoute.PASSWORD) } }
        RadioButton(
            selected = route == FcaCredentialRoute.PASSWORD,
            onClick = choosePassword,
        )
        Text("密码")
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        val chooseRecovery =
            remember(onRouteChange) { { onRouteChange(FcaCredentialRoute.RECOVERY_CODE) } }
        RadioButton(
            selected = route == FcaCredentialRoute.RECOVERY_CODE,
            onClick = chooseRecovery,
        )
        Text("恢复码")
    }
    // Masked for both routes; only the label follows the selected route.
    OutlinedTextField(
        value = secret,
        onValueChange = onSecretChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(if (route == FcaCredentialRoute.PASSWORD) "档案密码" else "恢复码") },
        visualTransformation = PasswordVisualTransformation(),
        singleLine = true,
    )
    Text(
        text = "凭据只在本机用于解开这份档案。",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

@Composable
private fun FcaImportResultContent(
    opening: Boolean,
    openError: String?,
    result: FcaImportResult?,
) {
    // Branches are checked in order, so the spinner wins over a stale error or result while
    // opening, an error wins over a result, and nothing at all is shown when all three are empty.
    when {
        opening -> Box(
            modifier = Modifier.fillMaxWidth().heightIn(min = 80.dp),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
        }
        openError != null -> Text(
            text = openError,
            color = MaterialTheme.colorScheme.error,
        )
        // Caps the result lines at 240 dp and scrolls, so a long plan or refusal text keeps the
        // Done button in reach.
        result != null -> Box(modifier = Modifier.fillMaxWidth().heightIn(max = 240.dp)) {
            Column(
                modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                fcaImportResultLines(result).forEach { line ->
                    Text(text = line, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
}
