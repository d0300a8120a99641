package com.belneto.whatsappcompanion

/**
 * A queue line that is not a valid fca message — malformed JSON, or a required field absent.
 * Thrown by [decodeFcaMessageLine].
 */
internal class FcaMessageParseException(message: String) : Exception(message)
