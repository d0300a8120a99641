/*
 * Value type pairing a label with retry, delete and send-failed flags for a message.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 1)
data class AskMessageActionChrome(
    val label: String,
    val canRetry: Boolean,
    val canDelete: Boolean,
    val isSendFailed: Boolean,
)
