/*
 * Wraps the backend and swallows its errors: save only logs the exception class name, and apply
 * returns the message unchanged when the lookup fails or finds nothing.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.ChatMessage
import java.io.File

object DesktopOutgoingSourceStore {
    /**
     * Built on the first save or apply, with its file under the user's home directory.
     */
    private val backend by lazy {
        DesktopOutgoingSourceStoreBackend(
            File(System.getProperty("user.home"), ".florechat/outgoing-source-metadata.json"),
        )
    }

    fun save(messageId: String, sourceText: String, edited: Boolean) {
        try {
            backend.save(messageId, sourceText, edited)
        } catch (t: Throwable) {
            println("[outgoing-source-store] save failed (${t.javaClass.simpleName})")
        }
    }

    fun apply(message: ChatMessage): ChatMessage {
        val metadata = try { backend.get(message.messageId) } catch (_: Throwable) { null } ?: return message
        // Stored values overwrite the message's sourceText and isEdited.
        return message.copy(sourceText = metadata.sourceText, isEdited = metadata.edited)
    }

    fun apply(messages: List<ChatMessage>): List<ChatMessage> = messages.map(::apply)
}
