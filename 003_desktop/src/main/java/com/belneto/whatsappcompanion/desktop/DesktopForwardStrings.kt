/*
 * Bundles seventeen text values into one read-only data class, so the whole set can be passed,
 * compared by value or copied with changes.
 */
package com.belneto.whatsappcompanion.desktop

/**
 * Every field is a non-null String with no default, so each constructor call must supply all
 * seventeen.
 */
data class DesktopForwardStrings(
    val forward: String,
    val title: String,
    val search: String,
    val note: String,
    val translate: String,
    val translateHint: String,
    val submit: String,
    val cancel: String,
    val retryFailed: String,
    val submittedLine: String,
    val emptyTargets: String,
    val capReached: String,
    val conversionSticker: String,
    val conversionPoll: String,
    val conversionIncomplete: String,
    val ownBotImageNote: String,
    val contactCard: String,
)
