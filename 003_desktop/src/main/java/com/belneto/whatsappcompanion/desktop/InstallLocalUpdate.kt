/*
 * Does nothing for a null request; otherwise runs the install on Dispatchers.IO and suspends until
 * it returns.
 */
package com.belneto.whatsappcompanion.desktop

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun installLocalUpdate(localUpdate: DesktopLocalUpdateRequest?) {
    if (localUpdate != null) {
        withContext(Dispatchers.IO) {
            runDesktopLocalUpdateInstall(localUpdate)
        }
    }
}
