/*
 * An exception that carries only a message string.
 */
package com.belneto.whatsappcompanion

class SlotLimitException(message: String) : Exception(message)
