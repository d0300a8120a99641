package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.ChatMessage
import com.belneto.whatsappcompanion.ChatSummary
import com.belneto.whatsappcompanion.ComposerSendState
import com.belneto.whatsappcompanion.enqueueAndAwait
import com.belneto.whatsappcompanion.sendMedia

/**
 * Queues the media send for [chat] and waits for its result. The
 * uploaded payload's three parts and the caption are passed on as given.
 */
internal suspend fun enqueueMediaSend(
    config: AuthConfig,
    chat: ChatSummary,
    picked: PickedMedia,
    upload: Triple<String, String, String>,
    caption: String?,
    idempotencyKey: String?,
): Pair<ComposerSendState, List<ChatMessage>?> {
    // isFloreChat(chat) is evaluated here, before the block is handed to enqueueAndAwait.
    return enqueueAndAwait(config, chat.chatId, isFloreChat(chat)) {
        // The upload parts are passed by position as first, second and third. Reordering them in
        // the Triple changes which sendMedia argument each one fills.
        sendMedia(config, chat.chatId, picked.messageType, upload.first, upload.second, upload.third, caption, idempotencyKey)
    }
}
