/*
 * Builds the desktop main menu: an icon button that opens a dropdown with the signed-in identity,
 * account and migration actions, storage management, an about box, a Windows-only update check and
 * sign out. MainMenuAnchor owns all local state. Each menu click first collapses the dropdown,
 * then either calls a callback supplied by the caller or sets a state value that makes one of the
 * dialogs drawn after the Box appear. Storage clearing goes through a StorageClearFlow whose stage
 * picks the overview or the confirm dialog. An update check runs in a coroutine and shows a
 * blocking progress dialog while it runs; its result then selects either the in-app installer
 * dialog or the plain result dialog.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * The menu is shown exactly when the user is signed in; no other condition is checked.
 */
internal fun shouldShowMainMenu(isSignedIn: Boolean): Boolean {
    return isSignedIn
}

/**
 * System.getProperty returns null when the key is unset, so orEmpty turns that into an empty
 * string and callers never receive null.
 */
internal fun desktopOsName(): String {
    return System.getProperty("os.name").orEmpty()
}

/**
 * Matches by prefix and ignores case, so "Windows 11" gives true, while "Mac OS X", "Linux" or the
 * empty string from desktopOsName give false. The default argument reads the system property on
 * each call, and callers can pass a name instead.
 */
internal fun shouldShowCheckForUpdates(osName: String = desktopOsName()): Boolean {
    return osName.startsWith("Windows", ignoreCase = true)
}

internal fun mainMenuDisplayName(email: String?): String {
    return email
        ?.substringBefore('@')
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
        ?: "Flore Chat"
}

/**
 * The osName parameter defaults to the running system and decides whether the update item is
 * offered; passing it lets a caller force either menu shape. All dialogs are drawn outside the
 * Box, so they do not depend on the dropdown staying open.
 */
@Composable
internal fun MainMenuAnchor(
    signedInEmail: String?,
    mediaUsageText: String,
    onOpenAccountSettings: () -> Unit,
    onOpenAccountManagement: () -> Unit,
    onOpenMigrationInvite: () -> Unit,
    onOpenFcaImport: () -> Unit,
    onClearMedia: () -> Unit,
    onSignOut: () -> Unit,
    osName: String = desktopOsName(),
) {
    // remember keeps these values only while this composable stays in composition. If the menu
    // leaves composition, they reset, and any open dialog or pending result is lost.
    var menuExpanded by remember { mutableStateOf(false) }
    // One StorageClearFlow per composition. The menu item and the two storage dialogs drive it
    // through openOverview, dismiss, requestClear and confirm, and its stage is read below to pick
    // the dialog.
    val storageFlow = remember { StorageClearFlow() }
    var showAboutDialog by remember { mutableStateOf(false) }
    var checkingForUpdate by remember { mutableStateOf(false) }
    // Null means no result dialog. Any non-null value shows exactly one of the two result dialogs
    // at the bottom, and both dialogs' dismiss handlers set it back to null.
    var updateCheckResult by remember { mutableStateOf<DesktopUpdateCheckResult?>(null) }
    val updateChecker = remember { DesktopUpdateChecker() }
    // Coroutines launched in this scope are tied to this composable and are cancelled when it
    // leaves composition.
    val updateScope = rememberCoroutineScope()

    Box(contentAlignment = Alignment.TopStart) {
        // The button only opens the dropdown; closing is done by onDismissRequest or by each
        // item's click handler.
        AppIconButton(
            glyph = AppGlyph.Menu,
            contentDescription = "\u4e3b\u83dc\u5355",
            onClick = { menuExpanded = true },
            modifier = Modifier
                .size(40.dp)
                .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(8.dp)),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // Anchored to the enclosing Box, so the dropdown is positioned relative to the menu
        // button.
        DropdownMenu(
            expanded = menuExpanded,
            onDismissRequest = { menuExpanded = false },
        ) {
            // Header row with the avatar initial, display name and full address; it has no click
            // handler.
            MainMenuIdentity(signedInEmail)
            HorizontalDivider()
            // Every item sets menuExpanded to false before its action, so the dropdown is closed
            // before any dialog or screen change the action causes.
            DropdownMenuItem(
                text = { Text(UiText.AccountSettings) },
                onClick = {
                    menuExpanded = false
                    onOpenAccountSettings()
                },
            )
            DropdownMenuItem(
                text = { Text(UiText.AccountManagement) },
                onClick = {
                    menuExpanded = false
                    onOpenAccountManagement()
                },
            )
            DropdownMenuItem(
                text = { Text(UiText.MigrationInvite) },
                onClick = {
                    menuExpanded = false
                    onOpenMigrationInvite()
                },
            )
            DropdownMenuItem(
                text = { Text(UiText.ImportMigrationPackage) },
                onClick = {
                    menuExpanded = false
                    onOpenFcaImport()
                },
            )
            // The label row puts the fixed title at the start and the caller's current usage text
            // at the far end.
            DropdownMenuItem(
                text = {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("\u5b58\u50a8\u7ba1\u7406")
                        // The weighted spacer takes all free width, which pushes the usage text to
                        // the right edge of the row.
                        Spacer(Modifier.weight(1f))
                        Text(
                            text = mediaUsageText,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                },
                onClick = {
                    menuExpanded = false
                    storageFlow.openOverview()
                },
            )
            DropdownMenuItem(
                text = { Text(UiText.AboutFloreChat) },
                onClick = {
                    menuExpanded = false
                    showAboutDialog = true
                },
            )
            // Rendered only when shouldShowCheckForUpdates accepts osName, so on other systems no
            // update check can start from this menu.
            if (shouldShowCheckForUpdates(osName)) {
                // A click sets checkingForUpdate before launching, which disables this item and
                // shows the progress dialog. It also clears any earlier result, so an old result
                // dialog does not remain on screen during the new check.
                DropdownMenuItem(
                    text = { Text(UiText.CheckForUpdates) },
                    enabled = !checkingForUpdate,
                    onClick = {
                        menuExpanded = false
                        checkingForUpdate = true
                        updateCheckResult = null
                        updateScope.launch {
                            // The result is stored before checkingForUpdate is cleared, so it is
                            // already set when the progress dialog disappears.
                            updateCheckResult = updateChecker.check()
                            checkingForUpdate = false
                        }
                    },
                )
            }
            HorizontalDivider()
            DropdownMenuItem(
                text = { Text(UiText.SignOutMenu) },
                onClick = {
                    menuExpanded = false
                    onSignOut()
                },
            )
        }
    }

    // Only the Overview and Confirm stages draw a dialog. Any other stage draws nothing, which is
    // how both storage dialogs are hidden.
    when (storageFlow.stage) {
        StorageClearStage.Overview -> {
            StorageManagementDialog(
                mediaUsageText = mediaUsageText,
                onDismiss = storageFlow::dismiss,
                onRequestClear = storageFlow::requestClear,
            )
        }
        // The clear callback reaches onClearMedia only through the flow's confirm method, not
        // directly from this dialog.
        StorageClearStage.Confirm -> {
            StorageClearConfirmDialog(
                onDismiss = storageFlow::dismiss,
                onConfirm = {
                    storageFlow.confirm(onClearMedia)
                },
            )
        }
        else -> Unit
    }

    // Closing only resets showAboutDialog; the dialog has no other effect.
    if (showAboutDialog) {
        AboutFloreChatDialog(onDismiss = { showAboutDialog = false })
    }

    // Shown until the launched check finishes. It ignores dismiss requests, so it disappears only
    // when checkingForUpdate becomes false.
    if (checkingForUpdate) {
        UpdateCheckProgressDialog()
    }

    // The as? cast yields null for UpToDate, for Failed and when there is no result, so
    // inAppRelease is non-null only for an available update.
    val inAppRelease = (updateCheckResult as? DesktopUpdateCheckResult.UpdateAvailable)?.release
    val inAppArtifact = inAppRelease?.msi
    // Both values must be present. An available update without an msi artifact, and every other
    // non-null result, falls through to UpdateCheckResultDialog, which only offers the browser
    // download page. If opening the page fails in the installer dialog, the result is replaced by
    // a Network failure. That failure is not UpdateAvailable, so the next recomposition swaps to
    // the result dialog showing the failure.
    if (inAppRelease != null && inAppArtifact != null) {
        // A release with an installer is downloaded and installed in the app.
        InAppUpdateDialog(
            release = inAppRelease,
            artifact = inAppArtifact,
            onOpenDownloadPage = { url ->
                runCatching { openDesktopDownloadPage(url) }
                    .onFailure { error ->
                        updateCheckResult = desktopUpdateFailure(
                            DesktopUpdateFailureKind.Network,
                            userFacingDialogError(error, "Unable to open download page"),
                        )
                    }
            },
            onDismiss = { updateCheckResult = null },
        )
    } else updateCheckResult?.let { result ->
        UpdateCheckResultDialog(
            result = result,
            onDismiss = { updateCheckResult = null },
            onOpenDownloadPage = { url ->
                runCatching { openDesktopDownloadPage(url) }
                    .onSuccess { updateCheckResult = null }
                    .onFailure { error ->
                        updateCheckResult = desktopUpdateFailure(
                            DesktopUpdateFailureKind.Network,
                            userFacingDialogError(error, "Unable to open download page"),
                        )
                    }
            },
        )
    }
}

/**
 * Header for the dropdown; widthIn with a minimum of 260 dp sets a minimum width for the identity
 * row.
 */
@Composable
private fun MainMenuIdentity(signedInEmail: String?) {
    val displayName = mainMenuDisplayName(signedInEmail)
    Row(
        modifier = Modifier
            .widthIn(min = 260.dp)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // displayName is never empty, so take(1) always yields one character; for "name" the
        // initial is "N".
        ChatAvatar(avatarUrl = null, authConfig = null, initials = displayName.take(1).uppercase())
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = displayName,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium,
            )
            // For a null email this line is blank, while the name above shows the fallback.
            Text(
                text = signedInEmail.orEmpty(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Shows the current usage text and offers two actions. Neither clears media directly: the confirm
 * button only calls onRequestClear, and cancel or an outside tap calls onDismiss.
 */
@Composable
private fun StorageManagementDialog(
    mediaUsageText: String,
    onDismiss: () -> Unit,
    onRequestClear: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onRequestClear) {
                Text(UiText.ClearChatMedia)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(UiText.Cancel)
            }
        },
        title = { Text(UiText.StorageManagement) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("\u5f53\u524d\u7528\u91cf")
                Text(
                    text = mediaUsageText,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        },
    )
}

/**
 * Second step of clearing. onConfirm is the only path in this file that reaches onClearMedia; the
 * cancel button and an outside tap both call onDismiss.
 */
@Composable
private fun StorageClearConfirmDialog(
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text(UiText.ClearChatMediaConfirm)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(UiText.Cancel)
            }
        },
        title = { Text(UiText.ClearChatMediaTitle) },
        text = { Text(UiText.ClearChatMediaMessage) },
    )
}

/**
 * Read-only dialog listing four label and value pairs taken from DesktopReleaseConfig. Its single
 * button and outside taps both dismiss it.
 */
@Composable
private fun AboutFloreChatDialog(onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text(UiText.Close)
            }
        },
        title = { Text(UiText.AboutFloreChat) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(
                        text = UiText.AboutVersion,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    Text(DesktopReleaseConfig.displayVersion)
                }
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(
                        text = UiText.AboutMacPlatform,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    Text(DesktopReleaseConfig.macPlatform)
                }
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(
                        text = UiText.AboutLatestRelease,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    Text(DesktopReleaseConfig.latestReleaseUrl)
                }
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(
                        text = UiText.AboutReleaseFeed,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    Text(DesktopReleaseConfig.releaseFeedUrl)
                }
            }
        },
    )
}

/**
 * Modal progress dialog with no buttons, because the empty confirmButton lambda composes nothing.
 * Only the caller can remove it, by clearing checkingForUpdate.
 */
@Composable
private fun UpdateCheckProgressDialog() {
    AlertDialog(
        // Not dismissable while the check is running.
        onDismissRequest = {},
        confirmButton = {},
        title = { Text(UiText.CheckingForUpdatesTitle) },
        text = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    strokeWidth = 2.dp,
                )
                Spacer(Modifier.width(12.dp))
                Text(UiText.CheckingForUpdatesMessage)
            }
        },
    )
}

/**
 * Title and body text are chosen by the result subtype. The when expressions have no else branch,
 * so a new subtype of DesktopUpdateCheckResult would need a branch here.
 */
@Composable
internal fun UpdateCheckResultDialog(
    result: DesktopUpdateCheckResult,
    onDismiss: () -> Unit,
    onOpenDownloadPage: (String) -> Unit,
) {
    // update is non-null only for UpdateAvailable, and it decides the buttons. With an update,
    // confirm opens downloadPageUrl and a Cancel button dismisses. Otherwise a single Close button
    // dismisses, and dismissButton is null, so no second button is drawn.
    val update = (result as? DesktopUpdateCheckResult.UpdateAvailable)?.release
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            if (update != null) {
                TextButton(onClick = { onOpenDownloadPage(update.downloadPageUrl) }) {
                    Text(UiText.OpenDownloadPage)
                }
            } else {
                TextButton(onClick = onDismiss) {
                    Text(UiText.Close)
                }
            }
        },
        dismissButton = if (update != null) {
            {
                TextButton(onClick = onDismiss) {
                    Text(UiText.Cancel)
                }
            }
        } else {
            null
        },
        title = {
            Text(
                when (result) {
                    is DesktopUpdateCheckResult.UpdateAvailable -> "\u53d1\u73b0\u65b0\u7248\u672c"
                    is DesktopUpdateCheckResult.UpToDate -> "\u5df2\u662f\u6700\u65b0\u7248\u672c"
                    is DesktopUpdateCheckResult.Failed -> "\u65e0\u6cd5\u68c0\u67e5\u66f4\u65b0"
                },
            )
        },
        text = {
            Text(
                when (result) {
                    is DesktopUpdateCheckResult.UpdateAvailable ->
                        "\u65b0\u7248\u672c ${result.release.version} \u5df2\u53ef\u7528\u3002\u5c06\u4f7f\u7528\u6d4f\u89c8\u5668\u6253\u5f00\u4e0b\u8f7d\u9875\u3002"
                    is DesktopUpdateCheckResult.UpToDate ->
                        "\u5f53\u524d\u7248\u672c ${DesktopReleaseConfig.currentVersion}\u3002"
                    is DesktopUpdateCheckResult.Failed ->
                        "\u672a\u80fd\u53d6\u5f97\u7248\u672c\u4fe1\u606f\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002"
                },
            )
        },
    )
}
