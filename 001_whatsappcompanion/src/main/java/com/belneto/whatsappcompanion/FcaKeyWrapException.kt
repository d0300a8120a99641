/*
 * Exception subclass that adds nothing beyond the message it passes up.
 */
package com.belneto.whatsappcompanion

class FcaKeyWrapException(message: String) : Exception(message)
