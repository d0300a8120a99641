package com.belneto.whatsappcompanion.desktop

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.MenuScope
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberTrayState
import androidx.compose.ui.window.rememberWindowState

private fun isWindowVisible(windowVisible: MutableState<Boolean>) = windowVisible.value

private fun setWindowVisible(
    windowVisible: MutableState<Boolean>,
    visible: Boolean,
) {
    windowVisible.value = visible
}

private fun showWindow(
    windowState: WindowState,
    windowVisible: MutableState<Boolean>,
) {
    setWindowVisible(windowVisible, true)
    // Un-minimizing as well matters because the window can be both hidden and minimized, and
    // making it visible alone would leave it minimized.
    windowState.isMinimized = false
}

@Composable
private fun MenuScope.trayMenu(
    appScope: ApplicationScope,
    windowState: WindowState,
    windowVisible: MutableState<Boolean>,
) {
    Item("Show", onClick = { showWindow(windowState, windowVisible) })
    Item("Quit", onClick = { appScope.exitApplication() })
}

@Composable
private fun mainWindow(
    localUpdate: DesktopLocalUpdateRequest?,
    windowState: androidx.compose.ui.window.WindowState,
    trayState: androidx.compose.ui.window.TrayState,
    windowScope: androidx.compose.ui.window.FrameWindowScope,
) {
    // Keyed on localUpdate, the effect runs once on first composition and restarts only if the
    // value changes; a null request still launches it.
    LaunchedEffect(localUpdate) {
        updateEffect(localUpdate)
    }

    MaterialTheme {
        windowContent(windowState, trayState, windowScope)
    }
}

fun main(args: Array<String>) = application {
    val localUpdate = parseDesktopLocalUpdateArgs(args)
    // exitApplication is only reachable inside this scope, so it is handed to DesktopUpdateQuit to
    // let update code end the app.
    DesktopUpdateQuit.setExit(::exitApplication)
    val windowState = rememberWindowState(
        size = DpSize(1500.dp, 860.dp),
    )
    val trayState = rememberTrayState()
    val trayIcon = remember { floreTrayIcon() }
    // Starts true so the window shows at launch.
    val windowVisible = remember { mutableStateOf(true) }

    // After closing hides the window, this tray is the only way back, and its Quit item is the
    // only exit.
    Tray(
        icon = trayIcon,
        state = trayState,
        tooltip = "Flore Chat",
        onAction = { showWindow(windowState, windowVisible) },
        menu = { trayMenu(this@application, windowState, windowVisible) },
    )

    // Closing the window only hides it; the app keeps running in the tray.
    Window(
        onCloseRequest = { setWindowVisible(windowVisible, false) },
        state = windowState,
        visible = isWindowVisible(windowVisible),
        title = "Flore Chat Desktop (Beta)",
        icon = trayIcon,
    ) {
        mainWindow(localUpdate, windowState, trayState, this)
    }
}
