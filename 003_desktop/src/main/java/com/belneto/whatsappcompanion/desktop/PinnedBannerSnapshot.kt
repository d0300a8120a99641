package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.ChatMessage
import com.belneto.whatsappcompanion.FloreGroupPinAccess

/**
 * The pinned banner of one chat as last loaded: its pinned messages, their count and the group pin
 * access, kept so the banner can be restored when the chat is selected again.
 */
data class PinnedBannerSnapshot(
    val messages: List<ChatMessage>,
    val count: Int,
    val floreGroupPinAccess: FloreGroupPinAccess?
)
