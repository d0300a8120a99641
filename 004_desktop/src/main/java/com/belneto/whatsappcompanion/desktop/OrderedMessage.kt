package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.FcaChatInput
import com.belneto.whatsappcompanion.FcaMessage

/** A message paired with the chat it belongs to. */
data class OrderedMessage(val chat: FcaChatInput, val message: FcaMessage)
