/*
 * Builds the desktop application's tray icon and main window, which share one WindowState and one
 * visibility flag kept across recompositions. The tray's click action and its Show item both call
 * showWindow, which sets the flag and clears minimization, while closing the window only clears
 * the flag. Quit in the tray menu calls exitApplication. The window content receives the window
 * and tray state.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.MenuScope
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.TrayState
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.rememberTrayState
import androidx.compose.ui.window.rememberWindowState

@Composable
private fun MenuScope.trayMenu(
    windowState: WindowState,
    applicationScope: ApplicationScope,
    windowVisible: MutableState<Boolean>
) {
    Item("Show", onClick = { showWindow(windowState, windowVisible) })
    Item("Quit", onClick = applicationScope::exitApplication)
}

/**
 * Both steps are needed: the flag brings back a hidden window, but a minimized window stays
 * minimized unless isMinimized is also cleared.
 */
private fun showWindow(windowState: WindowState, windowVisible: MutableState<Boolean>) {
    windowVisible.value = true
    windowState.isMinimized = false
}

@Composable
private fun ApplicationScope.applicationContent() {
    val windowState = rememberWindowState(size = DpSize(1500.dp, 860.dp))
    val trayState = rememberTrayState()
    // Remembered so the icon is built once, and the same instance serves both the tray and the
    // window.
    val trayIcon = remember { floreTrayIcon() }
    // Starts true so the window appears at launch.
    val windowVisible = remember { mutableStateOf(true) }

    Tray(
        icon = trayIcon,
        state = trayState,
        tooltip = "Flore Chat",
        onAction = { showWindow(windowState, windowVisible) },
        menu = { trayMenu(windowState, this@applicationContent, windowVisible) }
    )

    Window(
        // Closing only hides the window; the app keeps running in the tray.
        onCloseRequest = { windowVisible.value = false },
        state = windowState,
        visible = windowVisible.value,
        title = "Flore Chat Desktop (Beta)",
        icon = trayIcon
    ) {
        MaterialTheme {
            MainWindowContent(
                windowState = windowState,
                trayState = trayState
            )
        }
    }
}
