/*
 * Possible statuses of a desktop download, carried in DesktopDownloadOutcome.
 */
package com.belneto.whatsappcompanion.desktop

enum class DesktopDownloadStatus {
    Ready, VerifyFailed, DownloadFailed, Cancelled, Busy
}
