/*
 * One contact row for the desktop list, built from either Flore or WhatsApp summaries.
 */
package com.belneto.whatsappcompanion.desktop

data class DesktopContact(
    val id: String,
    val sessionId: String?,
    val channelType: String,
    val displayName: String,
    val avatarUrl: String?,
    val subtitle: String?,
    val chatId: String?,
    val canOpenChat: Boolean,
)
