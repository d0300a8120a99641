/*
 * Names the outcomes that a fetch of older items can end in.
 */
package com.belneto.whatsappcompanion.desktop

enum class OlderFetchStatus {
    Idle,
    ReachedBeginning,
    CursorDidNotAdvance,
    Failed,
    PageLimitReached,
    TotalLimitReached
}
