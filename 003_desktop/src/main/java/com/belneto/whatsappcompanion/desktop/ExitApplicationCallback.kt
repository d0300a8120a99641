/*
 * Turns exitApplication on the given ApplicationScope into a no-argument function value that can
 * be passed as a callback.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.ui.window.ApplicationScope

private class ExitApplicationCallback(
    private val receiver: ApplicationScope
) : Function0<Unit> {
    override fun invoke(): Unit = receiver.exitApplication()
}
