/*
 * Names the three layers the rail can show: conversation, contact card and contact settings.
 */
package com.belneto.whatsappcompanion.desktop

internal enum class RailLayer {
    Conversation,
    ContactCard,
    ContactSettings
}
