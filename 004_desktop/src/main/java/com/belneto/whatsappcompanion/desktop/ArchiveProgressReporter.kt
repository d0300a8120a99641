/*
 * Single-method callback given a file's name, its index and the total.
 */
package com.belneto.whatsappcompanion.desktop

fun interface ArchiveProgressReporter {
    fun onFileWritten(fileName: String, index: Int, total: Int)
}
