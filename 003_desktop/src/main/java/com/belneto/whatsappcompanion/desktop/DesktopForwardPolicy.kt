/*
 * Holds the pure rules behind the desktop forward dialog: localized labels and error texts,
 * whether a message offers a forward action, how chats become selectable targets, and which
 * selections, toggles and notes apply. A typical flow maps each ChatSummary through
 * toForwardTargetOption, filters the options with matchesForwardSearch, and admits each pick
 * through canAddForwardTarget. That check relies on classifyForwardSlot and
 * isWritableForwardTarget. The resulting selected list then feeds shouldOfferTranslateToggle and
 * forwardConversionNotes. No mutable state is shared; every function works only on its arguments
 * and the constants below.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.ChatMessage
import com.belneto.whatsappcompanion.ChatSummary
import com.belneto.whatsappcompanion.contactCardLabel
import com.belneto.whatsappcompanion.isContactMessageType
import com.belneto.whatsappcompanion.resolveUiLanguageCode

/**
 * Total number of targets across all channels; canAddForwardTarget rejects a candidate once the
 * selection already holds this many.
 */
internal const val FORWARD_MAX_TARGETS = 9
/**
 * Per-slot cap for WhatsApp, counted over selected targets that classifyForwardSlot puts in the
 * same slot; with the Telegram and WeChat caps below, 5 + 5 already exceeds the total of 9, so the
 * total cap can bind first.
 */
internal const val FORWARD_WA_TARGET_CAP = 5
internal const val FORWARD_TG_TARGET_CAP = 5
internal const val FORWARD_WECHAT_TARGET_CAP = 5

/**
 * A null language is treated as an empty string for both the contact label and the language
 * resolution, so it lands in the English branch unless resolveUiLanguageCode maps an empty code
 * elsewhere.
 */
internal fun desktopForwardStrings(uiLanguage: String?): DesktopForwardStrings {
    // The contact card label comes from contactCardLabel for every language, so it is computed
    // once and shared by all four branches.
    val contactLabel = contactCardLabel(uiLanguage.orEmpty())
    return when (resolveUiLanguageCode(uiLanguage.orEmpty())) {
        "zh" -> DesktopForwardStrings(
            forward = "转发",
            title = "转发消息",
            search = "搜索",
            note = "附言",
            translate = "转发前翻译",
            translateHint = "附言保留原文，不受此开关影响。",
            submit = "转发",
            cancel = "取消",
            retryFailed = "重试失败目标",
            submittedLine = "已提交。发送结果以对话里的消息状态为准。",
            emptyTargets = "没有可选目标",
            capReached = "已达渠道或总数上限",
            conversionSticker = "贴纸将作为文档发送",
            conversionPoll = "投票将作为不可投票的快照发送",
            conversionIncomplete = "原消息不完整",
            ownBotImageNote = "转给本人 bot 的图片不会在本次进行 AI 分析。",
            contactCard = contactLabel
        )
        "ms" -> DesktopForwardStrings(
            forward = "Majukan",
            title = "Majukan mesej",
            search = "Cari",
            note = "Nota",
            translate = "Terjemahkan sebelum dihantar",
            translateHint = "Nota kekal dalam teks asal dan tidak diterjemahkan.",
            submit = "Majukan",
            cancel = "Batal",
            retryFailed = "Cuba semula sasaran yang gagal",
            submittedLine = "Telah diserahkan. Keputusan penghantaran mengikut status mesej dalam perbualan.",
            emptyTargets = "Tiada sasaran",
            capReached = "Had saluran atau jumlah telah dicapai",
            conversionSticker = "Pelekat akan dihantar sebagai dokumen",
            conversionPoll = "Undian akan dihantar sebagai salinan yang tidak boleh diundi",
            conversionIncomplete = "Mesej asal tidak lengkap",
            ownBotImageNote = "Imej yang dihantar kepada bot sendiri tidak dianalisis AI dalam langkah ini.",
            contactCard = contactLabel
        )
        "ta" -> DesktopForwardStrings(
            forward = "முன்னனுப்பு",
            title = "செய்தியை முன்னனுப்பு",
            search = "தேடு",
            note = "குறிப்பு",
            translate = "அனுப்பும் முன் மொழிபெயர்",
            translateHint = "குறிப்பு மூல வடிவிலேயே இருக்கும்; அது மொழிபெயர்க்கப்படாது.",
            submit = "முன்னனுப்பு",
            retryFailed = "தோல்வியடைந்த இலக்குகளுக்கு மீண்டும் முயற்சி செய்",
            submittedLine = "சமர்ப்பிக்கப்பட்டது. அனுப்பப்பட்டதா என்பதை உரையாடலில் உள்ள செய்தி நிலை காட்டும்.",
            emptyTargets = "இலக்குகள் எதுவும் இல்லை",
            capReached = "சேனல் அல்லது மொத்த வரம்பை எட்டியுள்ளது",
            conversionIncomplete = "மூலச் செய்தி முழுமையாக இல்லை",
            cancel = "ரத்து",
            conversionSticker = "ஸ்டிக்கர் ஆவணமாக அனுப்பப்படும்",
            conversionPoll = "வாக்கெடுப்பு, வாக்களிக்க முடியாத நகலாக அனுப்பப்படும்",
            ownBotImageNote = "உங்கள் சொந்த பாட்டுக்கு அனுப்பிய படங்கள் இந்தப் படியில் AI மூலம் பகுப்பாய்வு செய்யப்படாது.",
            contactCard = contactLabel
        )
        else -> DesktopForwardStrings(
            forward = "Forward",
            title = "Forward message",
            search = "Search",
            note = "Note",
            translate = "Translate before sending",
            translateHint = "The note stays in the original wording and is not translated.",
            submit = "Forward",
            cancel = "Cancel",
            retryFailed = "Retry failed targets",
            submittedLine = "Submitted. Delivery follows the message status in the chat.",
            emptyTargets = "No targets available",
            capReached = "Channel or total limit reached",
            conversionSticker = "Sticker will be sent as a document",
            conversionPoll = "Poll will be sent as a non-votable snapshot",
            conversionIncomplete = "The original message is incomplete",
            ownBotImageNote = "Images sent to your own bot are not AI-analysed in this step.",
            contactCard = contactLabel
        )
    }
}

/**
 * Maps a backend error code to localized text; the code is only trimmed, not lowercased, so a
 * differently cased code falls through to the generic failure text.
 */
internal fun desktopForwardErrorText(code: String?, uiLanguage: String?): String {
    val normalized = code?.trim().orEmpty()
    // The zh, ms and ta flags are checked in that order in each branch, and anything else gets
    // English.
    val zh = resolveUiLanguageCode(uiLanguage.orEmpty()) == "zh"
    val ms = resolveUiLanguageCode(uiLanguage.orEmpty()) == "ms"
    val ta = resolveUiLanguageCode(uiLanguage.orEmpty()) == "ta"
    // Several codes share one message: invalid_target with target_chat_not_found,
    // source_unavailable with unsupported_forward_source, and translation_unavailable with
    // translation_failed; both history codes also produce identical text.
    return when (normalized) {
        "invalid_target",
        "target_chat_not_found" -> when {
            zh -> "无效目标"
            ms -> "Sasaran tidak sah"
            ta -> "தவறான இலக்கு"
            else -> "Invalid target"
        }
        "unsupported_target" -> when {
            zh -> "不支持该目标"
            ms -> "Sasaran tidak disokong"
            ta -> "ஆதரிக்கப்படாத இலக்கு"
            else -> "That target is not supported"
        }
        "ai_consent_required" -> when {
            zh -> "需要 AI 同意后才能转给该 bot"
            ms -> "Keizinan AI diperlukan untuk bot ini"
            ta -> "இந்த பாட்டுக்கு அனுப்ப AI ஒப்புதல் தேவை"
            else -> "AI consent is required for that bot"
        }
        "channel_target_cap_exceeded" -> when {
            zh -> "超过渠道目标上限"
            ms -> "Melebihi had sasaran saluran"
            ta -> "ஒரு சேனலுக்கான இலக்கு வரம்பை மீறிவிட்டது"
            else -> "Too many targets for one channel"
        }
        "forward_request_conflict" -> when {
            zh -> "同一请求已提交过，但内容不同"
            ms -> "Permintaan yang sama sudah diserahkan dengan kandungan berbeza"
            ta -> "இதே கோரிக்கை வேறு உள்ளடக்கத்துடன் ஏற்கனவே சமர்ப்பிக்கப்பட்டது"
            else -> "This request was already submitted with different content"
        }
        "translation_quota_exceeded" -> when {
            zh -> "翻译额度不足"
            ms -> "Kuota terjemahan habis"
            ta -> "மொழிபெயர்ப்பு வரம்பு மீறிவிட்டது"
            else -> "Translation quota exceeded"
        }
        "view_once_not_forwardable" -> when {
            zh -> "阅后即焚消息不能转发"
            ms -> "Mesej sekali lihat tidak boleh dimajukan"
            ta -> "ஒருமுறை பார்க்கும் செய்திகளை முன்னனுப்ப முடியாது"
            else -> "View-once messages cannot be forwarded"
        }
        "history_merge_confirmation_required" -> when {
            zh -> "这段历史记录暂时不能转发"
            ms -> "Sejarah ini belum boleh dimajukan"
            ta -> "இந்த வரலாற்றை இன்னும் முன்னனுப்ப முடியாது"
            else -> "This history cannot be forwarded yet"
        }
        "channel_paused" -> when {
            zh -> "该渠道已暂停"
            ms -> "Saluran dijeda"
            ta -> "அந்தச் சேனல் இடைநிறுத்தப்பட்டுள்ளது"
            else -> "That channel is paused"
        }
        "history_source_ambiguous" -> when {
            zh -> "这段历史记录暂时不能转发"
            ms -> "Sejarah ini belum boleh dimajukan"
            ta -> "இந்த வரலாற்றை இன்னும் முன்னனுப்ப முடியாது"
            else -> "This history cannot be forwarded yet"
        }
        "source_unavailable",
        "unsupported_forward_source" -> when {
            zh -> "原消息不可用"
            ms -> "Mesej asal tidak tersedia"
            ta -> "மூலச் செய்தி கிடைக்கவில்லை"
            else -> "The original message is unavailable"
        }
        "target_unreachable" -> when {
            zh -> "该目标暂时无法送达"
            ms -> "Sasaran tidak dapat dicapai"
            ta -> "இலக்கை அடைய முடியவில்லை"
            else -> "That target could not be reached"
        }
        "translation_unavailable",
        "translation_failed" -> when {
            zh -> "翻译失败"
            ms -> "Terjemahan gagal"
            ta -> "மொழிபெயர்ப்பு தோல்வியடைந்தது"
            else -> "Translation failed"
        }
        "source_media_missing" -> when {
            zh -> "原消息的媒体已不可用"
            ms -> "Media mesej asal tidak tersedia"
            ta -> "மூலச் செய்தியின் மீடியா கிடைக்கவில்லை"
            else -> "The original message's media is no longer available"
        }
        "unsupported_message_type" -> when {
            zh -> "该目标不支持这种消息类型"
            ms -> "Sasaran ini tidak menyokong jenis mesej itu"
            ta -> "இந்த இலக்கு இந்த செய்தி வகையை ஆதரிக்கவில்லை"
            else -> "This target does not support that message type"
        }
        "first_contact_not_allowed" -> when {
            zh -> "不能转发给尚未聊天的 WA / TG 联系人"
            ms -> "Tidak boleh dimajukan kepada kenalan WA / TG yang belum pernah berbual"
            ta -> "உரையாடல் இல்லாத WA / TG தொடர்புக்கு முன்னனுப்ப முடியாது"
            else -> "Cannot forward to a WhatsApp or Telegram contact with no existing chat"
        }
        "tg_flood_wait" -> when {
            zh -> "Telegram 限流，请稍候再试"
            ms -> "Telegram mengehadkan penghantaran; cuba lagi kemudian"
            ta -> "Telegram அனுப்புதலைக் கட்டுப்படுத்துகிறது; சிறிது நேரம் கழித்து மீண்டும் முயற்சிக்கவும்"
            else -> "Telegram is rate-limiting sends; try again later"
        }
        "forward_failed" -> when {
            zh -> "转发失败"
            ms -> "Gagal memajukan"
            ta -> "முன்னனுப்புதல் தோல்வியடைந்தது"
            else -> "Forward failed"
        }
        // Unknown and blank codes both fall back to the generic failure text.
        else -> if (normalized.isBlank()) {
            // The recursive call always matches the forward_failed branch, so it recurses exactly
            // one level.
            desktopForwardErrorText("forward_failed", uiLanguage)
        } else {
            desktopForwardErrorText("forward_failed", uiLanguage)
        }
    }
}

/**
 * Hides the forward action for view-once messages, system messages (type compared
 * case-insensitively) and five trimmed, case-sensitive block reasons; any other block reason, such
 * as channel_paused, leaves the action visible unless forwardAllowed is false.
 */
internal fun shouldShowDesktopForwardAction(message: ChatMessage): Boolean {
    if (message.isViewOnce) return false
    if (message.messageType.equals("system", ignoreCase = true)) return false
    if (message.forwardBlockReason?.trim().orEmpty() == "view_once_not_forwardable") return false
    if (message.forwardBlockReason?.trim().orEmpty() == "history_merge_confirmation_required") return false
    if (message.forwardBlockReason?.trim().orEmpty() == "history_source_ambiguous") return false
    if (message.forwardBlockReason?.trim().orEmpty() == "source_unavailable") return false
    if (message.forwardBlockReason?.trim().orEmpty() == "unsupported_forward_source") return false
    if (message.forwardAllowed == false) return false
    return true
}

internal fun desktopMessageContextActionLabels(
    showPinAction: Boolean,
    pinLabel: String,
    showForwardAction: Boolean,
    forwardLabel: String
): List<String> {
    // Pin comes before forward when both are shown; with neither flag set the result is an empty
    // list.
    val labels = mutableListOf<String>()
    if (showPinAction) labels.add(pinLabel)
    if (showForwardAction) labels.add(forwardLabel)
    return labels
}

/**
 * The option's isBot flag is taken from isWaBot and its title from displayTitle(), so later bot
 * checks such as the own-bot image note depend on that flag.
 */
internal fun ChatSummary.toForwardTargetOption(): ForwardTargetOption {
    return ForwardTargetOption(
        chatId = chatId,
        title = displayTitle(),
        channelType = channelType,
        chatType = chatType,
        readOnly = readOnly,
        canSend = canSend,
        isAssistant = isAssistant,
        isSelfChat = isSelfChat,
        isBot = isWaBot
    )
}

/** Strict assistant detection: only the explicit isAssistant flag or the
 *  flore assistant chat id qualify. */
internal fun isExactAssistantForwardTarget(target: ForwardTargetOption): Boolean {
    // The chat id is trimmed before the exact, case-sensitive comparison, so surrounding
    // whitespace still matches but a different case does not.
    if (target.isAssistant) return true
    return target.chatId.trim() == "flore:user:flore-assistant"
}

/**
 * The assistant check runs before channelType so an assistant chat is never counted against a
 * channel cap; this function never returns the Bot slot.
 */
internal fun classifyForwardSlot(target: ForwardTargetOption): ForwardChannelSlot {
    if (isExactAssistantForwardTarget(target)) return ForwardChannelSlot.Assistant
    // An explicit channelType wins over the chat id; it is trimmed and lowercased, so " Telegram "
    // maps to Telegram.
    return when (target.channelType.trim().lowercase()) {
        "flore" -> ForwardChannelSlot.Flore
        "whatsapp" -> ForwardChannelSlot.Whatsapp
        "telegram" -> ForwardChannelSlot.Telegram
        "wechat" -> ForwardChannelSlot.Wechat
        else -> {
            val id = target.chatId.trim()
            when {
                id.startsWith("wxa1:") -> ForwardChannelSlot.Wechat
                id.startsWith("flore:group:") ||
                    id.startsWith("flore:self:") ||
                    id.startsWith("flore:user:") -> ForwardChannelSlot.Flore
                id.startsWith("telegram:") -> ForwardChannelSlot.Telegram
                id.endsWith("@s.whatsapp.net") ||
                    id.endsWith("@g.us") ||
                    id.endsWith("@lid") ||
                    id.endsWith("@newsletter") -> ForwardChannelSlot.Whatsapp
                else -> ForwardChannelSlot.Whatsapp
            }
        }
    }
}

/**
 * A target is writable only if canSend is true, readOnly is false, and
 * desktopForwardTargetBlockReason returns null for the summary built from it.
 */
internal fun isWritableForwardTarget(target: ForwardTargetOption): Boolean {
    if (!target.canSend || target.readOnly) return false
    // Minimal chat summary so the shared send-block rules apply to the target.
    val summary = ChatSummary(
        target.chatId, "", null, null, null, target.title, target.title, target.chatType, 0,
        null, null, null, null, null, null,
        canSend = target.canSend,
        readOnly = target.readOnly
    )
    return desktopForwardTargetBlockReason(summary) == null
}

/**
 * The checks run in order: writability, duplicate chatId (compared exactly, without trimming),
 * total cap, then the per-slot cap.
 */
internal fun canAddForwardTarget(selected: List<ForwardTargetOption>, candidate: ForwardTargetOption): Boolean {
    if (!isWritableForwardTarget(candidate)) return false
    if (selected.any { it.chatId == candidate.chatId }) return false
    if (selected.size >= FORWARD_MAX_TARGETS) return false
    val slot = classifyForwardSlot(candidate)
    // Flore and assistant targets have no per-channel cap.
    val sameSlotCount = selected.count { classifyForwardSlot(it) == slot }
    return when (slot) {
        ForwardChannelSlot.Whatsapp -> sameSlotCount < FORWARD_WA_TARGET_CAP
        ForwardChannelSlot.Telegram -> sameSlotCount < FORWARD_TG_TARGET_CAP
        ForwardChannelSlot.Wechat -> sameSlotCount < FORWARD_WECHAT_TARGET_CAP
        // Bot targets are uncapped here as well; only the total limit applies to these three
        // slots.
        ForwardChannelSlot.Flore,
        ForwardChannelSlot.Assistant,
        ForwardChannelSlot.Bot -> true
    }
}

/**
 * Returns false for view-once messages and for location, contact and sticker types, whatever text
 * they carry.
 */
internal fun sourceHasTranslatableText(message: ChatMessage): Boolean {
    if (message.isViewOnce) return false
    val type = message.messageType.trim().lowercase()
    if (type == "location" || isContactMessageType(type) || type == "sticker") return false
    // Either the original or transcript text or the media caption counts once trimmed;
    // whitespace-only values do not.
    val text = message.originalOrTranscriptText()?.trim().orEmpty()
    val caption = message.media?.caption?.trim().orEmpty()
    // A poll counts as translatable even with no text or caption.
    return text.isNotEmpty() || caption.isNotEmpty() || type == "poll"
}

/** Offers the translate toggle only when the source has translatable text
 *  and at least one WhatsApp or Telegram target is selected. */
internal fun shouldOfferTranslateToggle(
    message: ChatMessage,
    selected: List<ForwardTargetOption>
): Boolean {
    if (!sourceHasTranslatableText(message)) return false
    return selected.any {
        // Unrecognized targets classify as WhatsApp, so selecting one can also enable the toggle.
        val slot = classifyForwardSlot(it)
        slot == ForwardChannelSlot.Whatsapp || slot == ForwardChannelSlot.Telegram
    }
}

/** Whether an AI status is terminal: "done", "failed", "expired" or "cancelled". */
internal fun isTerminalAiStatus(status: String?): Boolean {
    // The status is trimmed and lowercased, so " Done " is terminal; null becomes an empty string
    // and is not terminal.
    return when (status?.trim()?.lowercase().orEmpty()) {
        "done", "failed", "expired", "cancelled" -> true
        else -> false
    }
}

/**
 * The default empty selection means the own-bot image note appears only when the caller passes the
 * selected targets.
 */
internal fun forwardConversionNotes(
    message: ChatMessage,
    strings: DesktopForwardStrings,
    selected: List<ForwardTargetOption> = emptyList()
): List<String> {
    // The type is trimmed and lowercased, so at most one of the three notes can apply to a given
    // message.
    val type = message.messageType.trim().lowercase()
    return buildList {
        if (type == "sticker") add(strings.conversionSticker)
        if (type == "poll") add(strings.conversionPoll)
        // The note depends on isBot, which toForwardTargetOption copies from isWaBot.
        if (type == "image" && selected.any { it.isBot }) add(strings.ownBotImageNote)
    }
}

/** Case-insensitive match of the search query against title, chatId and channelType. */
internal fun matchesForwardSearch(target: ForwardTargetOption, query: String): Boolean {
    // Only the query is trimmed; target fields are lowercased but not trimmed, and a blank query
    // matches every target.
    val needle = query.trim().lowercase()
    if (needle.isEmpty()) return true
    return target.title.lowercase().contains(needle) ||
        target.chatId.lowercase().contains(needle) ||
        target.channelType.lowercase().contains(needle)
}

internal fun sourcePreviewText(
    message: ChatMessage,
    uiLanguage: String?
): String {
    // Contact messages show the contact label followed by ": " and the name, or only the label
    // when the name is empty.
    if (isContactMessageType(message.messageType)) {
        val name = message.originalOrTranscriptText()?.trim().orEmpty()
        val label = contactCardLabel(uiLanguage.orEmpty())
        return if (name.isEmpty()) label else "$label: $name"
    }
    // The chain falls through only on null: a text that trims to empty returns an empty preview
    // instead of the caption, and with neither text nor caption the raw, untrimmed messageType is
    // returned.
    return message.originalOrTranscriptText()?.trim()
        ?: message.media?.caption?.trim()
        ?: message.messageType
}
