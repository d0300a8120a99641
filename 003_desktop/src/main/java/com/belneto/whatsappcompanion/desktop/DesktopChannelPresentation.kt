package com.belneto.whatsappcompanion.desktop

import androidx.compose.ui.graphics.Color
import com.belneto.whatsappcompanion.ChatSummary

/**
 * The internal constructor means instances cannot be created from outside this module; they come
 * from desktopChannelPresentation.
 */
data class DesktopChannelPresentation internal constructor(
    val label: String,
    val shortLabel: String,
    val color: Color,
    val isAccountChannel: Boolean
)

internal const val DESKTOP_WECHAT_LABEL_ZH = "\u5fae\u4fe1"
internal const val DESKTOP_WECHAT_LABEL_EN = "WeChat"
internal const val DESKTOP_WECHAT_SHORT_LABEL = "WX"

// WeChat uses a neutral grey, never WeChat's own brand green or WhatsApp's green.
internal val DESKTOP_WECHAT_COLOR = Color(0xFF6B7280)
internal val DESKTOP_WHATSAPP_COLOR = Color(0xFF25D366)
internal val DESKTOP_TELEGRAM_COLOR = Color(0xFF229ED9)
internal val DESKTOP_FLORE_COLOR = Color(0xFF7C4DFF)
internal val DESKTOP_UNKNOWN_CHANNEL_COLOR = Color(0xFF9E9E9E)

/**
 * Matching ignores case. An unknown type shows its raw name, with its first two characters
 * uppercased as the short label (e.g. "line" gives "LI"). Only "flore" passes false as the last
 * argument.
 */
internal fun desktopChannelPresentation(channelType: String, uiLanguage: String? = null): DesktopChannelPresentation =
    when (channelType.lowercase()) {
        "whatsapp" -> DesktopChannelPresentation("WhatsApp", "WA", DESKTOP_WHATSAPP_COLOR, true)
        "telegram" -> DesktopChannelPresentation("Telegram", "TG", DESKTOP_TELEGRAM_COLOR, true)
        "wechat" -> DesktopChannelPresentation(wechatDisplayLabel(uiLanguage), DESKTOP_WECHAT_SHORT_LABEL, DESKTOP_WECHAT_COLOR, true)
        "flore" -> DesktopChannelPresentation("Flore", "FC", DESKTOP_FLORE_COLOR, false)
        else -> DesktopChannelPresentation(channelType, channelType.take(2).uppercase(), DESKTOP_UNKNOWN_CHANNEL_COLOR, true)
    }

/**
 * Any tag starting with "zh" in any case ("zh", "zh-CN", "ZH_tw") picks the Chinese label; null or
 * other tags give English.
 */
internal fun wechatDisplayLabel(uiLanguage: String?): String =
    if (uiLanguage?.lowercase().orEmpty().startsWith("zh")) DESKTOP_WECHAT_LABEL_ZH else DESKTOP_WECHAT_LABEL_EN

/** Channel types by session id, derived from the chat list. */
internal fun contactSessionChannelsOf(chats: List<ChatSummary>): Map<String, String> =
    chats
        .filter { it.sessionId.isNotBlank() && desktopChannelPresentation(it.channelType).isAccountChannel }
        .associate { chat -> chat.sessionId to chat.channelType }

internal fun selfChatSubtitleFallback(channelType: String): String {
    // Language is pinned to "en", so the WeChat subtitle never follows the UI language. Flore and
    // unknown types fall back to "WhatsApp".
    val presentation = desktopChannelPresentation(channelType, uiLanguage = "en")
    return when (channelType.lowercase()) {
        "telegram", "wechat" -> presentation.label
        else -> "WhatsApp"
    }
}

internal fun infoRailChannelChipText(channelType: String): String {
    // Pinned to "zh" so the WeChat chip shows the Chinese label; other types only get a capital
    // first letter, e.g. "telegram" gives "Telegram".
    val presentation = desktopChannelPresentation(channelType, uiLanguage = "zh")
    return when {
        channelType.equals("wechat", ignoreCase = true) -> presentation.label
        else -> channelType.replaceFirstChar { it.uppercase() }
    }
}

internal fun historyImportTarget(
    selectedSessionId: String?,
    sessionEntries: List<SessionEntry>,
): SessionEntry? =
    if (selectedSessionId == null) {
        // With nothing selected, the first WhatsApp session is the target.
        sessionEntries.firstOrNull { it.channelType.equals("whatsapp", ignoreCase = true) }
    } else {
        // A selected non-WhatsApp or missing session yields null, never another session.
        sessionEntries.firstOrNull { it.sessionId == selectedSessionId }
            ?.takeIf { it.channelType.equals("whatsapp", ignoreCase = true) }
    }

/**
 * No selection enables import even when no WhatsApp session exists, though historyImportTarget
 * would then return null.
 */
internal fun historyImportEnabledFor(
    selectedSessionId: String?,
    selectedSessionEntry: SessionEntry?,
): Boolean =
    selectedSessionId == null || selectedSessionEntry?.channelType?.equals("whatsapp", ignoreCase = true) == true

/**
 * Null hides the entry for WeChat; unknown channels get the default label.
 */
internal fun messageExpiryLabelForChannel(channelType: String): String? =
    if (channelType.lowercase() == "wechat") null
    else if (channelType.lowercase() == "telegram") "\u81ea\u52a8\u5220\u9664" else "\u9650\u65f6\u6d88\u606f"

internal fun conversationAppearanceLabelForChannel(channelType: String): String? =
    if (channelType.lowercase() == "wechat") null
    else if (channelType.lowercase() == "telegram") "\u804a\u5929\u80cc\u666f" else "\u804a\u5929\u4e3b\u9898"

/**
 * Null hides the field for WeChat and Flore; unknown channels get the default label.
 */
internal fun contactPhoneFieldLabel(channelType: String): String? =
    when (channelType.lowercase()) {
        "telegram" -> "\u624b\u673a"
        "wechat" -> null
        "flore" -> null
        else -> "\u53f7\u7801"
    }

internal fun contactShareLabel(channelType: String): String? =
    when (channelType.lowercase()) {
        "telegram" -> "\u5206\u4eab\u8054\u7cfb\u4eba"
        "wechat" -> null
        "flore" -> null
        else -> "\u5206\u4eab\u8054\u7cfb\u4eba\u4fe1\u606f"
    }

internal fun contactBlockLabel(channelType: String, blocked: Boolean): String? {
    val normalizedChannel = channelType.lowercase()
    if (normalizedChannel == "wechat") return null
    // Blocked cases must come first, since the later branches ignore the blocked flag.
    return when {
        normalizedChannel == "flore" && blocked -> "\u53d6\u6d88\u62c9\u9ed1"
        normalizedChannel == "telegram" && blocked -> "\u53d6\u6d88\u5c4f\u853d"
        blocked -> "\u53d6\u6d88\u5c01\u9501"
        normalizedChannel == "flore" -> "\u62c9\u9ed1"
        normalizedChannel == "telegram" -> "\u5c4f\u853d"
        else -> "\u5c01\u9501"
    }
}

/**
 * The channel's "block" verb (WhatsApp→封锁, Telegram→屏蔽, Flore→拉黑).
 * WeChat has no block action, so it gets none.
 */
internal fun contactBlockActionLabel(channelType: String): String? =
    when (channelType.lowercase()) {
        "wechat" -> null
        "flore" -> "\u62c9\u9ed1"
        "telegram" -> "\u5c4f\u853d"
        else -> "\u5c01\u9501"
    }

/**
 * Only WeChat is excluded; unknown channels still offer blocking.
 */
internal fun deleteDialogOffersBlock(channelType: String): Boolean =
    !channelType.equals("wechat", ignoreCase = true)

/**
 * Whether the abuse-report dialog may even show its "also block" option — the
 * block verb it describes must exist for the channel (WeChat has none).
 */
internal fun reportOffersAlsoBlock(channelType: String): Boolean =
    deleteDialogOffersBlock(channelType)

/**
 * The "also block" intent a delete/report action actually carries: the
 * requested toggle, gated by whether the verb exists for the channel. A
 * channel that never renders the block option can never contribute a block
 * intent, even if a caller passes the flag.
 */
internal fun reportEffectiveAlsoBlock(channelType: String, requested: Boolean): Boolean =
    requested && reportOffersAlsoBlock(channelType)

/**
 * Whether the "self chat" (originate a conversation with my own number)
 * capability applies to the channel. Only WhatsApp, Telegram and Flore
 * support it.
 */
internal fun selfChatSupported(channelType: String): Boolean =
    when (channelType.lowercase()) {
        "telegram", "flore", "whatsapp" -> true
        else -> false
    }

private fun wechatColorIsBrandGreen(color: Color): Boolean {
    val wechatGreen = Color(0xFF07C160)
    return color == wechatGreen || color == DESKTOP_WHATSAPP_COLOR
}

/**
 * Regression guard: the desktop WeChat channel color must not be WeChat's
 * brand green or WhatsApp's green.
 */
internal fun wechatPresentationUsesNeutralGrey(): Boolean {
    // Uses the default null language; the color does not depend on it.
    val color = desktopChannelPresentation("wechat").color
    return color == DESKTOP_WECHAT_COLOR && !wechatColorIsBrandGreen(color)
}
