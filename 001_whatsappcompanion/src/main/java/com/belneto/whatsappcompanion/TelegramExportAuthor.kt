/*
 * Holds an optional author id and name, either of which may be null.
 */
package com.belneto.whatsappcompanion

data class TelegramExportAuthor(val fromId: String?, val name: String?)
