package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.ChatSummary

/**
 * Whether [chat] is a Flore chat: its channel type is "flore" (in any case) or its session id
 * carries the "flore:" prefix. Sends to such chats skip the session readiness check and are not
 * polled for their outcome.
 */
internal fun isFloreChat(chat: ChatSummary): Boolean =
    chat.channelType.equals("flore", ignoreCase = true) || chat.sessionId.startsWith("flore:")
