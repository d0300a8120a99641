/*
 * Thrown when export data cannot be mapped, such as an unknown chat type.
 */
package com.belneto.whatsappcompanion

class TelegramExportParseException(message: String) : Exception(message)
