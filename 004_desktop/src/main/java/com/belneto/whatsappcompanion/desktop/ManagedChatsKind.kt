/*
 * Names the two kinds of managed chats, hidden and blocked.
 */
package com.belneto.whatsappcompanion.desktop

internal enum class ManagedChatsKind {
    Hidden,
    Blocked,
}
