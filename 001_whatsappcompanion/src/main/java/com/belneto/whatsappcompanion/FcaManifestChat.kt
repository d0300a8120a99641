/*
 * One chat's ids, source, message count, time span and chunk range; rawSource defaults to the
 * source's wireName.
 */
package com.belneto.whatsappcompanion

data class FcaManifestChat(
    val chatId: String,
    val externalChatId: String,
    val source: FcaSource,
    val title: String? = null,
    val messageCount: Int,
    val firstTimestampMillis: Long,
    val lastTimestampMillis: Long,
    val chunkFirst: Int,
    val chunkLast: Int,
    val rawSource: String = source.wireName,
)
