/*
 * Saves each message's outgoing source text and an edited flag to a JSON file in the user's home
 * directory, and copies that metadata back onto chat messages. A failed save is only logged, and a
 * failed read leaves the message unchanged, so storage errors never reach callers.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.ChatMessage
import java.io.File

object DesktopOutgoingSourceStore {
    /**
     * Built on first use, so the file is resolved only when a save or apply first runs.
     */
    private val backend: DesktopOutgoingSourceStoreBackend by lazy {
        DesktopOutgoingSourceStoreBackend(
            File(System.getProperty("user.home"), ".florechat/outgoing-source-metadata.json")
        )
    }

    fun save(messageId: String, sourceText: String, edited: Boolean) {
        runCatching {
            backend.save(messageId = messageId, sourceText = sourceText, edited = edited)
        }.onFailure { error ->
            println("[outgoing-source-store] save failed (${error::class.java.simpleName})")
        }
    }

    fun apply(message: ChatMessage): ChatMessage {
        // A missing entry and a failed lookup both return the original message.
        val metadata = runCatching { backend.get(message.messageId) }.getOrNull() ?: return message
        return message.copy(
            outgoingSourceTextLocal = metadata.sourceText,
            outgoingSourceEdited = metadata.edited,
        )
    }

    fun apply(messages: List<ChatMessage>): List<ChatMessage> = messages.map(::apply)
}
