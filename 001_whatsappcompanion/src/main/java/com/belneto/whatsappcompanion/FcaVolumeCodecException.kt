package com.belneto.whatsappcompanion

/** Malformed or internally-inconsistent `.fca` bytes. */
class FcaVolumeCodecException(message: String) : Exception(message)
