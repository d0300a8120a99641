/*
 * Functional interface that starts an external process from a command list and may throw
 * IOException.
 */
package com.belneto.whatsappcompanion.desktop

import java.io.IOException

fun interface DesktopProcessLauncher {
    @Throws(IOException::class)
    fun start(command: List<String>)
}
