/*
 * An Exception subclass that carries only a message string and no cause.
 */
package com.belneto.whatsappcompanion

class NumberLinkedElsewhereException(message: String) : Exception(message)
