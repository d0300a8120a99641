/*
 * Supports category operations: parses a three-digit status from messages like "HTTP 404: ...",
 * gates a chat's categorize flag by a set of unavailable chat ids, and logs failures.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.ChatSummary

/** Extracts the status code from messages of the form "HTTP 123: ...". */
fun httpStatusOf(error: Throwable): Int? =
    error.message
        ?.takeIf { it.startsWith("HTTP ") }
        ?.substring(5)
        ?.takeIf { it.indexOf(':') == 3 }
        ?.substring(0, 3)
        ?.takeIf { digits -> digits.all { it in '0'..'9' } }
        ?.toInt()

/**
 * An empty unavailable set leaves chat.canCategorize as the result.
 */
fun effectiveCanCategorize(chat: ChatSummary, unavailable: Set<String>): Boolean =
    chat.canCategorize && chat.chatId !in unavailable

fun logCategoryFailure(op: String, error: Throwable) {
    // Prints "none" when no status parses; for example "HTTP 4040: x" fails because its colon sits
    // at index 4.
    println(
        "[categories] $op failed: ${error::class.java.simpleName} " +
            "status=${httpStatusOf(error) ?: "none"}"
    )
}
