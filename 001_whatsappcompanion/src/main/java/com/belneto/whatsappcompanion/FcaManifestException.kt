/*
 * Exception subclass that adds nothing beyond the message it passes up.
 */
package com.belneto.whatsappcompanion

class FcaManifestException(message: String) : Exception(message)
