/*
 * Lists the four reasons a pinned-jump history search can stop.
 */
package com.belneto.whatsappcompanion.desktop

enum class PinnedJumpHistoryStopReason {
    ReachedBeginning,
    LoadFailed,
    SearchLimitReached,
    CursorDidNotAdvance
}
