/*
 * Maps Flore and WhatsApp contact summaries into DesktopContact, swapping blank names for fixed
 * fallback labels and allowing a chat to open only when a chat id is present.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.FloreContactSummary
import com.belneto.whatsappcompanion.WhatsAppContactSummary

internal fun FloreContactSummary.toDesktopContact(
    floreSessionId: String?,
): DesktopContact = DesktopContact(
    id = "flore:${id.ifBlank { peerUserId }}",
    sessionId = floreSessionId,
    channelType = "flore",
    displayName = displayName.ifBlank { "Flore Chat" },
    avatarUrl = peerPhotoUrl,
    subtitle = peerFloreId?.takeIf { it.isNotBlank() }
        ?: peerBio?.takeIf { it.isNotBlank() },
    chatId = floreChatId,
    canOpenChat = !floreChatId.isNullOrBlank(),
)

internal fun WhatsAppContactSummary.toDesktopContact(
    channelType: String,
): DesktopContact = DesktopContact(
    id = "${sessionId}:${id.ifBlank { linkedChatId ?: displayName }}",
    sessionId = sessionId,
    channelType = channelType.ifBlank { "whatsapp" },
    displayName = displayName.ifBlank { "WhatsApp contact" },
    avatarUrl = avatarUrl,
    subtitle = subtitle(),
    chatId = linkedChatId,
    canOpenChat = canOpenChat && !linkedChatId.isNullOrBlank(),
)
