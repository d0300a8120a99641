/*
 * Lists the four possible results of forwarding to one target.
 */
package com.belneto.whatsappcompanion.desktop

enum class ForwardTargetOutcome {
    Sent,
    ChatNotFound,
    SourceMissing,
    Failed,
}
