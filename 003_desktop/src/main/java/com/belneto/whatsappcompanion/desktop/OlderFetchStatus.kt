package com.belneto.whatsappcompanion.desktop

/**
 * Idle, plus distinct end states for backward paging.
 */
internal enum class OlderFetchStatus {
    Idle,
    ReachedBeginning,
    CursorDidNotAdvance,
    Failed,
    PageLimitReached,
    TotalLimitReached
}
