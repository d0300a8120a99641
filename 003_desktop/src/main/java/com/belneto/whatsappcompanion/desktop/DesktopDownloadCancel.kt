/*
 * Cancel flag, volatile so that other threads see a set at once.
 */
package com.belneto.whatsappcompanion.desktop

class DesktopDownloadCancel {
    @Volatile
    var cancelled: Boolean = false
}
