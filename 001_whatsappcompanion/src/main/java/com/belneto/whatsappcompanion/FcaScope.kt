package com.belneto.whatsappcompanion

/**
 * What an export includes.
 *
 * @property chats which chats were included; defaults to [FcaScopeChats.All].
 * @property timeRange which messages (by creation time) were included; defaults to [FcaScopeTimeRange.All].
 */
data class FcaScope(
    val chats: FcaScopeChats = FcaScopeChats.All,
    val timeRange: FcaScopeTimeRange = FcaScopeTimeRange.All,
) {
    /**
     * `true` when this scope is anything other than a full export ([chats] narrowed OR
     * [timeRange] narrowed).
     */
    val isPartial: Boolean
        get() = chats !is FcaScopeChats.All || timeRange !is FcaScopeTimeRange.All
}
