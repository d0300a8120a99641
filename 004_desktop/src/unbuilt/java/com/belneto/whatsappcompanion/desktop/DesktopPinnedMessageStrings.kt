/*
 * Groups the display text for pinned messages into one immutable value, so callers pass a single
 * object instead of many separate strings.
 */
package com.belneto.whatsappcompanion.desktop

/**
 * Most members are fixed strings, but pinnedEvent, unpinnedEvent and pinnedCount are functions, so
 * their wording is built at call time from two string arguments or a count.
 */
internal data class DesktopPinnedMessageStrings(
    val pinnedMessage: String,
    val pinnedMessages: String,
    val pin: String,
    val unpin: String,
    val close: String,
    val you: String,
    val unknownSender: String,
    val genericMessage: String,
    val systemMessage: String,
    val image: String,
    val video: String,
    val voice: String,
    val document: String,
    val incompleteHistory: String,
    val historyReachedBeginning: String,
    val historyLoadFailed: String,
    val historySearchLimitReached: String,
    val historyCursorDidNotAdvance: String,
    val retry: String,
    val pinnedEvent: (String, String) -> String,
    val unpinnedEvent: (String, String) -> String,
    val pinnedCount: (Int) -> String
)
