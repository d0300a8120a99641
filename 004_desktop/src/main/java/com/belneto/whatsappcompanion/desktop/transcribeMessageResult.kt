/*
 * Requests a transcript by the message's ID and wraps the call in a Result, so a thrown exception
 * becomes a failure value instead of propagating.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.ChatMessage
import com.belneto.whatsappcompanion.TranscribeResult
import com.belneto.whatsappcompanion.transcribeMessage

suspend fun transcribeMessageResult(
    config: AuthConfig,
    message: ChatMessage,
): Result<TranscribeResult> =
    runCatching {
        transcribeMessage(
            config = config,
            messageId = message.messageId,
        )
    }
