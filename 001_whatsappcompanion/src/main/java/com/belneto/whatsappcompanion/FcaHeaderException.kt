package com.belneto.whatsappcompanion

/** Thrown when a `.fca` header is malformed, oversized, or not a `.fca` file. */
class FcaHeaderException(message: String) : Exception(message)
