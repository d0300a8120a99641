/*
 * Stores the result of an update check in shared Compose state, then clears the flag that marks a
 * check as running.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.runtime.MutableState

internal suspend fun runMainMenuAnchorUpdateCheck(
    updateChecker: DesktopUpdateChecker,
    updateCheckResult: MutableState<DesktopUpdateCheckResult>,
    checkingForUpdate: MutableState<Boolean>,
) {
    updateCheckResult.value = updateChecker.check()
    // The flag is cleared only after the result is stored; if check() throws, this line is skipped
    // and the flag stays true.
    checkingForUpdate.value = false
}
