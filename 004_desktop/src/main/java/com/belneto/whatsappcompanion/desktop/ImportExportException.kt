/*
 * An exception carrying a message and an optional cause, which defaults to none.
 */
package com.belneto.whatsappcompanion.desktop

internal class ImportExportException(message: String, cause: Throwable? = null) : Exception(message, cause)
