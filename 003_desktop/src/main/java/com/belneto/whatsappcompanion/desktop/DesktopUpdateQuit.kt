package com.belneto.whatsappcompanion.desktop

// Exit hook for the desktop update flow; does nothing until it is set.
internal object DesktopUpdateQuit {
    /**
     * Defaults to a no-op, so calling it before assignment has no effect.
     */
    var exit: () -> Unit = {}
}
