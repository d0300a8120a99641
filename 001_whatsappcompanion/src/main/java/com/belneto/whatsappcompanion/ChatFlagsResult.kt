/*
 * Carries chat flag values, each nullable; the last three default to null when not passed.
 */
package com.belneto.whatsappcompanion

data class ChatFlagsResult(
    val notificationsMuted: Boolean?,
    val isPinned: Boolean?,
    val isBlocked: Boolean?,
    val isHidden: Boolean?,
    val shareReadTypingStatus: Boolean? = null,
    val disappearingMessagesEnabled: Boolean? = null,
    val contactGender: String? = null
)
