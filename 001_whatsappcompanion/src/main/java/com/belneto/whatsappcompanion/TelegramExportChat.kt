/*
 * Holds one parsed Telegram chat export and derives from its raw exportType the chat kind, an
 * external id, a dm/group label and a broadcast flag. These values are recomputed on every read.
 */
package com.belneto.whatsappcompanion

data class TelegramExportChat(
    val exportType: String,
    val exportId: Long,
    val title: String?,
    val messages: List<TelegramExportMessage>,
    val skippedServiceCount: Int,
    val skippedUnsupportedCount: Int,
) {
    /**
     * An exportType outside these lists throws. externalChatId and chatType read kind, so they
     * fail the same way.
     */
    val kind: TelegramExportChatKind
        get() = when (exportType) {
            "saved_messages", "bot_chat", "personal_chat" -> TelegramExportChatKind.USER
            "private_group" -> TelegramExportChatKind.CHAT
            "private_channel", "public_channel", "public_supergroup", "private_supergroup" -> TelegramExportChatKind.CHANNEL
            else -> throw TelegramExportParseException("unsupported export chat type: $exportType")
        }

    /**
     * For example, kind CHAT with exportId 42 gives telegram:chat:42.
     */
    val externalChatId: String
        get() = "telegram:${kind.wireName}:$exportId"

    val chatType: String
        get() = if (kind == TelegramExportChatKind.USER) "dm" else "group"

    /**
     * Only the two channel types count here, so supergroups are CHANNEL but not broadcast.
     */
    val isBroadcast: Boolean
        get() = exportType == "private_channel" || exportType == "public_channel"

    // One author per sender id, keeping the first message's name, in order of first appearance.
    val authors: List<TelegramExportAuthor>
        get() = messages
            .mapNotNull { message ->
                message.fromId?.let { senderId -> TelegramExportAuthor(fromId = senderId, name = message.fromName) }
            }
            .distinctBy { it.fromId }
}
