/*
 * Exception for import collection failures, with an optional underlying cause.
 */
package com.belneto.whatsappcompanion.desktop

class ImportCollectException(message: String, cause: Throwable? = null) : Exception(message, cause)
