package com.belneto.whatsappcompanion

/**
 * A stream refused because it appears truncated, with what is known about the missing part.
 *
 * @property missingFromIndex first absent chunk index, when known.
 * @property expectedChunks expected total number of chunks, when known.
 * @property foundChunks number of chunks found.
 */
class FcaTruncatedStreamException(
    message: String,
    val missingFromIndex: Int?,
    val expectedChunks: Int?,
    val foundChunks: Int,
) : Exception(message)
