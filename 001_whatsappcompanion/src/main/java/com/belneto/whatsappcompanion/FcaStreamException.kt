package com.belneto.whatsappcompanion

/**
 * A stream-level structural violation in an FCA stream.
 *
 * @param message human-readable description of the structural defect.
 */
class FcaStreamException(message: String) : Exception(message)
