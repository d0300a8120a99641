/*
 * Lists the three outcomes a save-original operation can report.
 */
package com.belneto.whatsappcompanion.desktop

internal enum class SaveOriginalResult {
    Saved,
    Cancelled,
    Failed,
}
