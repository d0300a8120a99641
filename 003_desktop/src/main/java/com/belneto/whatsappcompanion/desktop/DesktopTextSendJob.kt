package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.AuthConfig
import com.belneto.whatsappcompanion.ChatMessage
import com.belneto.whatsappcompanion.ChatSummary

/**
 * A queued text send for the WhatsApp desktop window.
 */
data class DesktopTextSendJob(
    val text: String,
    val config: AuthConfig,
    val chat: ChatSummary,
    val echo: ChatMessage,
    val sourceMetadata: DesktopOutgoingSourceMetadata?,
    /** Snapshot of already known message ids. */
    val knownMessageIds: Set<String>,
    /** Epoch snapshot for this job. */
    val epoch: Int,
    /** Number of earlier jobs with the same text. */
    val priorSameText: Int,
    /** Doc reference, when this job is part of an ask flow. */
    val askDoc: CapturedAskDoc? = null,
)
