/*
 * Holds the state of one desktop forward of a source chat message: search text, note, translation
 * flag, offered and chosen targets, per-target results, and loading, submitting and error flags.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.ChatMessage
import com.belneto.whatsappcompanion.ForwardTargetResultDto

/**
 * Callers must supply source, clientRequestId and generation; historyContextChatId may be null,
 * and the other fields default to empty or false.
 */
data class DesktopForwardSession(
    val source: ChatMessage,
    val historyContextChatId: String?,
    val clientRequestId: String,
    val searchQuery: String = "",
    val note: String = "",
    val translateBeforeSend: Boolean = false,
    val availableTargets: List<ForwardTargetOption> = emptyList(),
    val selectedTargets: List<ForwardTargetOption> = emptyList(),
    val results: List<ForwardTargetResultDto> = emptyList(),
    val requestError: String? = null,
    val submitted: Boolean = false,
    val submitting: Boolean = false,
    val loadingTargets: Boolean = false,
    val targetsLoadError: String? = null,
    val generation: Int
)
