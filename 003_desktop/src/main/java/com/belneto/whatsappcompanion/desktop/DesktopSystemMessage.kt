/*
 * Converts a chat message's system-event payload into display text in the user's interface
 * language, and falls back to the message's own trimmed text when the payload lacks what an event
 * needs. desktopSystemMessageText reads the event type from the payload map and picks a string
 * table with desktopSystemMessageStrings. It then turns the actor and target into labels with
 * participantLabel and hands call, pin and duration cases to the private helpers below. The only
 * shared state is the English table, which is also the base for other languages.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.ChatMessage
import com.belneto.whatsappcompanion.resolveUiLanguageCode

/**
 * The English string table. It is returned for every language code without its own branch, and it
 * is the base that the "ta" branch copies. Tamil users therefore see these texts for every event
 * except the AI-member notice.
 */
private val desktopSystemMessageEnglish = DesktopSystemMessageStrings(
    you = "You",
    memberJoined = { name -> "$name joined the group" },
    memberLeft = { name -> "$name left the group" },
    memberRemoved = { actor, target -> "$actor removed $target from the group" },
    memberBanned = { actor, target -> "$actor banned $target from the group" },
    groupRenamed = { actor, newName -> "$actor renamed the group to \"$newName\"" },
    ownerTransferred = { actor, target -> "$actor transferred group ownership to $target" },
    adminGranted = { actor, target -> "$actor made $target an admin" },
    adminRevoked = { actor, target -> "$actor removed $target as an admin" },
    memberJoinedViaLink = { name -> "$name joined via invite link" },
    memberJoinApproved = { name -> "$name was approved to join the group" },
    groupIconChanged = { actor -> "$actor changed this group's icon" },
    groupCreated = { actor -> "$actor created this group" },
    memberAddModeChanged = { actor -> "$actor changed who can add members" },
    disappearingOn = { actor, duration -> "$actor turned on disappearing messages ($duration)" },
    disappearingOff = { actor -> "$actor turned off disappearing messages" },
    messageRevoked = "This message was deleted",
    messageRevokedByMe = "You deleted this message",
    messagePinned = { actor -> "$actor pinned a message" },
    messageUnpinned = { actor -> "$actor unpinned a message" },
    groupDescriptionChanged = { actor -> "$actor changed the group description" },
    joinApprovalOn = { actor -> "$actor turned on join approval" },
    joinApprovalOff = { actor -> "$actor turned off join approval" },
    adminOnlyInfoEditsOn = { actor -> "$actor turned on admin-only group info edits" },
    adminOnlyInfoEditsOff = { actor -> "$actor turned off admin-only group info edits" },
    adminOnlyMessagingOn = { actor -> "$actor turned on admin-only messaging" },
    adminOnlyMessagingOff = { actor -> "$actor turned off admin-only messaging" },
    slowModeOff = { actor -> "$actor turned off slow mode" },
    slowModeSeconds = { actor, seconds -> "$actor set slow mode to $seconds seconds" },
    callRecord = DesktopCallRecordMessageStrings(
        voiceCall = "Voice call",
        videoCall = "Video call",
        outgoingDuration = "Call duration",
        incomingDuration = "Talk duration",
        cancelled = "Cancelled",
        noAnswer = "No answer",
        missed = "Missed call",
        declinedOutgoing = "Declined by recipient",
        declinedIncoming = "Declined call",
        failed = "Call failed",
    ),
    missedVoiceCall = "Missed voice call",
    missedVideoCall = "Missed video call",
    missedGroupVoiceCall = "Missed group voice call",
    missedGroupVideoCall = "Missed group video call",
    aiMemberAdded = { owner, bot ->
        "$owner added the AI \"$bot\" to this group. It replies when someone @mentions it. Its replies are written by AI."
    },
)

/**
 * A null language is turned into an empty string before resolveUiLanguageCode runs. The "ms" and
 * "zh" branches build a whole new table on each call. "ta" copies English and replaces only
 * aiMemberAdded, and every other code gets the shared English instance itself.
 */
internal fun desktopSystemMessageStrings(uiLanguage: String?): DesktopSystemMessageStrings =
    when (resolveUiLanguageCode(uiLanguage.orEmpty())) {
        "ms" -> DesktopSystemMessageStrings(
            you = "Anda",
            memberJoined = { name -> "$name menyertai kumpulan" },
            memberLeft = { name -> "$name meninggalkan kumpulan" },
            memberRemoved = { actor, target -> "$actor mengeluarkan $target daripada kumpulan" },
            memberBanned = { actor, target -> "$actor menyekat dan mengeluarkan $target daripada kumpulan" },
            groupRenamed = { actor, newName -> "$actor menamakan semula kumpulan kepada \"$newName\"" },
            ownerTransferred = { actor, target -> "$actor memindahkan pemilikan kumpulan kepada $target" },
            adminGranted = { actor, target -> "$actor menjadikan $target pentadbir" },
            adminRevoked = { actor, target -> "$actor membuang $target sebagai pentadbir" },
            memberJoinedViaLink = { name -> "$name menyertai melalui pautan jemputan" },
            memberJoinApproved = { name -> "Permintaan $name untuk menyertai telah diluluskan" },
            groupIconChanged = { actor -> "$actor menukar ikon kumpulan ini" },
            groupCreated = { actor -> "$actor mencipta kumpulan ini" },
            memberAddModeChanged = { actor -> "$actor mengubah siapa yang boleh menambah ahli" },
            disappearingOn = { actor, duration -> "$actor menghidupkan mesej hilang ($duration)" },
            disappearingOff = { actor -> "$actor mematikan mesej hilang" },
            messageRevoked = "Mesej ini telah dipadam",
            messageRevokedByMe = "Anda memadam mesej ini",
            messagePinned = { actor -> "$actor menyemat mesej" },
            messageUnpinned = { actor -> "$actor menyahsemat mesej" },
            groupDescriptionChanged = { actor -> "$actor menukar perihalan kumpulan" },
            joinApprovalOn = { actor -> "$actor menghidupkan kelulusan sertai" },
            joinApprovalOff = { actor -> "$actor mematikan kelulusan sertai" },
            adminOnlyInfoEditsOn = { actor -> "$actor menghidupkan suntingan maklumat kumpulan oleh pentadbir sahaja" },
            adminOnlyInfoEditsOff = { actor -> "$actor mematikan suntingan maklumat kumpulan oleh pentadbir sahaja" },
            adminOnlyMessagingOn = { actor -> "$actor menghidupkan pemesejan pentadbir sahaja" },
            adminOnlyMessagingOff = { actor -> "$actor mematikan pemesejan pentadbir sahaja" },
            slowModeOff = { actor -> "$actor mematikan mod perlahan" },
            slowModeSeconds = { actor, seconds -> "$actor menetapkan mod perlahan kepada $seconds saat" },
            callRecord = DesktopCallRecordMessageStrings(
                voiceCall = "Panggilan suara",
                videoCall = "Panggilan video",
                outgoingDuration = "Tempoh panggilan",
                incomingDuration = "Tempoh perbualan",
                cancelled = "Dibatalkan",
                noAnswer = "Tiada jawapan",
                missed = "Panggilan tidak dijawab",
                declinedOutgoing = "Ditolak oleh penerima",
                declinedIncoming = "Panggilan ditolak",
                failed = "Panggilan gagal",
            ),
            missedVoiceCall = "Panggilan suara tidak dijawab",
            missedVideoCall = "Panggilan video tidak dijawab",
            missedGroupVoiceCall = "Panggilan suara kumpulan tidak dijawab",
            missedGroupVideoCall = "Panggilan video kumpulan tidak dijawab",
            aiMemberAdded = { owner, bot ->
                "$owner telah menambah AI \"$bot\" ke kumpulan ini. Ia membalas apabila seseorang menyebutnya (@). Balasannya ditulis oleh AI."
            },
        )
        "ta" -> desktopSystemMessageEnglish.copy(
            aiMemberAdded = { owner, bot ->
                "$owner இந்தக் குழுவில் \"$bot\" என்ற AI-ஐச் சேர்த்துள்ளார். யாராவது அதை @ குறிப்பிட்டால் அது பதிலளிக்கும். அதன் பதில்கள் AI-ஆல் எழுதப்படுபவை."
            },
        )
        "zh" -> DesktopSystemMessageStrings(
            you = "你",
            memberJoined = { name -> "$name 加入了群聊" },
            memberLeft = { name -> "$name 退出了群聊" },
            memberRemoved = { actor, target -> "$actor 将 $target 移出了群聊" },
            memberBanned = { actor, target -> "$actor 将 $target 拉黑并移出了群聊" },
            groupRenamed = { actor, newName -> "$actor 将群名改为「$newName」" },
            ownerTransferred = { actor, target -> "$actor 将群主转让给 $target" },
            adminGranted = { actor, target -> "$actor 将 $target 设为管理员" },
            adminRevoked = { actor, target -> "$actor 取消了 $target 的管理员" },
            memberJoinedViaLink = { name -> "$name 已通过群组链接加入" },
            memberJoinApproved = { name -> "$name 的入群申请已获批准" },
            groupIconChanged = { actor -> "$actor 更换了群组头像" },
            groupCreated = { actor -> "$actor 创建了此群组" },
            memberAddModeChanged = { actor -> "$actor 更改了谁可以添加成员" },
            disappearingOn = { actor, duration -> "$actor 开启了限时消息 ($duration)" },
            disappearingOff = { actor -> "$actor 关闭了限时消息" },
            messageRevoked = "此消息已被删除",
            messageRevokedByMe = "你删除了这条消息",
            messagePinned = { actor -> "$actor 置顶了一条消息" },
            messageUnpinned = { actor -> "$actor 取消置顶了一条消息" },
            groupDescriptionChanged = { actor -> "$actor 更改了群组简介" },
            joinApprovalOn = { actor -> "$actor 开启了入群审批" },
            joinApprovalOff = { actor -> "$actor 关闭了入群审批" },
            adminOnlyInfoEditsOn = { actor -> "$actor 开启了仅管理员可改群资料" },
            adminOnlyInfoEditsOff = { actor -> "$actor 关闭了仅管理员可改群资料" },
            adminOnlyMessagingOn = { actor -> "$actor 开启了仅管理员可发言" },
            adminOnlyMessagingOff = { actor -> "$actor 关闭了仅管理员可发言" },
            slowModeOff = { actor -> "$actor 关闭了慢速模式" },
            slowModeSeconds = { actor, seconds -> "$actor 将慢速模式设为 ${seconds}秒" },
            callRecord = DesktopCallRecordMessageStrings(
                voiceCall = "语音通话",
                videoCall = "视频通话",
                outgoingDuration = "呼叫时长",
                incomingDuration = "通话时长",
                cancelled = "已取消",
                noAnswer = "对方无应答",
                missed = "未接来电",
                declinedOutgoing = "对方已拒接",
                declinedIncoming = "已拒接",
                failed = "通话失败",
            ),
            missedVoiceCall = "未接语音通话",
            missedVideoCall = "未接视频通话",
            missedGroupVoiceCall = "未接群组语音通话",
            missedGroupVideoCall = "未接群组视频通话",
            aiMemberAdded = { owner, bot ->
                "$owner 把 AI「$bot」加进了这个群。有人 @ 它时它会回答，回答由 AI 生成。"
            },
        )
        else -> desktopSystemMessageEnglish
    }

/**
 * Returns localized text for a system message, or null when the event cannot be rendered and the
 * message has no usable original text. The message_revoked and ai_member_added branches return
 * text even when both the fallback and the participants are missing.
 */
internal fun desktopSystemMessageText(
    message: ChatMessage,
    uiLanguage: String?,
    currentUserId: String?,
): String? {
    // The fallback is the original text trimmed, or null when it is absent or blank. Every branch
    // below that lacks a required field returns this value.
    val fallback = message.originalText?.trim()?.takeIf(String::isNotBlank)
    // Without a payload, or without a non-blank system_event key, the message is shown as its
    // original text.
    val payload = message.payloadJson ?: return fallback
    val eventType = payload.systemValue("system_event") ?: return fallback
    val strings = desktopSystemMessageStrings(uiLanguage)
    // Call records are handled before participants are resolved because their text uses only
    // direction, outcome and duration fields.
    if (eventType == "call_record") {
        return callRecordMessageText(payload, strings.callRecord) ?: fallback
    }
    if (eventType == "call_missed") {
        // Only the four stubType codes listed here map to missed-call strings. Any other or absent
        // stubType uses the fallback.
        return when (payload.systemValue("stubType")) {
            "40" -> strings.missedVoiceCall
            "41" -> strings.missedVideoCall
            "45" -> strings.missedGroupVoiceCall
            "46" -> strings.missedGroupVideoCall
            else -> fallback
        }
    }
    // Actor and target are resolved once for all remaining events. For example, actor_user_id "u1"
    // with currentUserId "u1" gives strings.you, such as "You" or "你". Either label can be null,
    // and then most branches use the fallback.
    val actor = participantLabel(payload, arrayOf("actor_user_id"), arrayOf("actor_name"), currentUserId, strings.you)
    val target = participantLabel(payload, arrayOf("target_user_id"), arrayOf("target_name"), currentUserId, strings.you)
    val newValue = payload.systemValue("new_value")
    return when (eventType) {
        "member_joined" -> target?.let(strings.memberJoined) ?: fallback
        "member_left" -> target?.let(strings.memberLeft) ?: fallback
        "member_removed" -> if (actor != null && target != null) strings.memberRemoved(actor, target) else fallback
        "member_banned" -> if (actor != null && target != null) strings.memberBanned(actor, target) else fallback
        "group_renamed" -> {
            // systemValue already turns blank values into null, so this test only checks that a
            // new name was present at all.
            if (actor != null && !newValue.isNullOrBlank()) strings.groupRenamed(actor, newValue) else fallback
        }
        "owner_transferred" -> if (actor != null && target != null) strings.ownerTransferred(actor, target) else fallback
        "admin_granted" -> if (actor != null && target != null) strings.adminGranted(actor, target) else fallback
        "admin_revoked" -> if (actor != null && target != null) strings.adminRevoked(actor, target) else fallback
        "member_joined_via_link" -> target?.let(strings.memberJoinedViaLink) ?: fallback
        "member_join_approved" -> target?.let(strings.memberJoinApproved) ?: fallback
        "group_icon_changed" -> actor?.let(strings.groupIconChanged) ?: fallback
        "group_created" -> actor?.let(strings.groupCreated) ?: fallback
        "group_member_add_mode_changed" -> actor?.let(strings.memberAddModeChanged) ?: fallback
        "disappearing_timer_changed" -> {
            if (actor == null) {
                fallback
            } else {
                // A missing duration_secs counts as "0" and shows the turned-off text. Any other
                // value is passed through disappearingDurationLabel, so "604800" appears as "7d".
                val duration = payload.systemValue("duration_secs") ?: "0"
                if (duration == "0") {
                    strings.disappearingOff(actor)
                } else {
                    strings.disappearingOn(actor, disappearingDurationLabel(duration))
                }
            }
        }
        "message_revoked" -> {
            // No actor is needed. After trimming, revoked_by must equal "me" exactly to get the
            // "you deleted" wording.
            if (payload.systemValue("revoked_by") == "me") strings.messageRevokedByMe else strings.messageRevoked
        }
        "message_pinned" -> {
            // The two-argument form comes from desktopPinnedMessageStrings and includes a summary
            // of the pinned message. pinOrUnpinText decides whether that form or the actor-only
            // form is used.
            pinOrUnpinText(actor, payload, uiLanguage, fallback, desktopPinnedMessageStrings(uiLanguage).pinnedBy, strings.messagePinned)
        }
        "message_unpinned" -> {
            pinOrUnpinText(actor, payload, uiLanguage, fallback, desktopPinnedMessageStrings(uiLanguage).unpinnedBy, strings.messageUnpinned)
        }
        "group_description_changed" -> actor?.let(strings.groupDescriptionChanged) ?: fallback
        "join_approval_mode_changed" -> {
            if (actor == null) {
                fallback
            } else if (newValue == "1") {
                strings.joinApprovalOn(actor)
            } else {
                strings.joinApprovalOff(actor)
            }
        }
        "group_restrict_changed" -> {
            if (actor == null) {
                fallback
            } else if (newValue == "1") {
                strings.adminOnlyInfoEditsOn(actor)
            } else {
                strings.adminOnlyInfoEditsOff(actor)
            }
        }
        "group_announce_changed" -> {
            if (actor == null) {
                fallback
            } else if (newValue == "0") {
                strings.adminOnlyMessagingOn(actor)
            } else {
                strings.adminOnlyMessagingOff(actor)
            }
        }
        "slow_mode_changed" -> {
            if (actor == null) {
                fallback
            } else {
                // A missing new_value counts as "0". Any other value is inserted unparsed, so "30"
                // gives "… set slow mode to 30 seconds".
                val seconds = newValue ?: "0"
                if (seconds == "0") {
                    strings.slowModeOff(actor)
                } else {
                    strings.slowModeSeconds(actor, seconds)
                }
            }
        }
        "ai_member_added" -> strings.aiMemberAdded(actor.orEmpty(), target.orEmpty())
        "ai_monitor_enabled" -> fallback
        else -> fallback
    }
}

// First value among the keys that is non-blank after trimming.
private fun Map<String, String>.systemValue(vararg keys: String): String? =
    keys.firstNotNullOfOrNull { key -> this[key]?.trim()?.takeIf(String::isNotBlank) }

/**
 * Builds pin or unpin text. A null actor returns the fallback. A payload with neither
 * message_summary nor message_type gets the actor-only string. Otherwise a summary label is chosen
 * and passed to withSummary.
 */
private fun pinOrUnpinText(
    actor: String?,
    payload: Map<String, String>,
    uiLanguage: String?,
    fallback: String?,
    withSummary: (String, String) -> String,
    withoutSummary: (String) -> String,
): String? {
    val resolvedActor = actor ?: return fallback
    // Only payloads that describe the pinned message get a summary in the text.
    val hasFcPinPayload = payload.systemValue("message_summary") != null || payload.systemValue("message_type") != null
    if (!hasFcPinPayload) return withoutSummary(resolvedActor)
    val strings = desktopPinnedMessageStrings(uiLanguage)
    // The type is lowercased first, so "Voice" matches the voice label. Stickers share the image
    // label. Text and unknown types use message_summary, and when that is absent they use the
    // generic message label.
    val summary = when (payload.systemValue("message_type")?.lowercase()) {
        "image" -> strings.image
        "video" -> strings.video
        "audio", "voice" -> strings.voice
        "file", "document" -> strings.document
        "sticker" -> strings.image
        "text" -> payload.systemValue("message_summary") ?: strings.genericMessage
        else -> payload.systemValue("message_summary") ?: strings.genericMessage
    }
    return withSummary(resolvedActor, summary)
}

/**
 * Returns null, which makes the caller use the fallback, in four cases. These are a direction
 * other than outgoing or incoming, a missing outcome, an unknown outcome, and a completed call
 * without a parseable duration.
 */
private fun callRecordMessageText(
    payload: Map<String, String>,
    strings: DesktopCallRecordMessageStrings,
): String? {
    val direction = payload.systemValue("direction") ?: return null
    if (direction != "outgoing" && direction != "incoming") return null
    val outcome = payload.systemValue("outcome") ?: return null
    // is_video must equal "1" exactly. Any other value, or no value, counts as a voice call.
    val callKind = if (payload.systemValue("is_video") == "1") strings.videoCall else strings.voiceCall
    val status = when (outcome) {
        "completed" -> {
            // A negative duration is clamped to zero. A non-numeric or missing duration aborts the
            // whole function with null.
            val durationSecs = payload.systemValue("duration_secs")?.toLongOrNull()?.coerceAtLeast(0L)
                ?: return null
            val durationLabel = if (direction == "outgoing") strings.outgoingDuration else strings.incomingDuration
            "$durationLabel ${formatSystemCallDuration(durationSecs)}"
        }
        "missed" -> if (direction == "outgoing") strings.noAnswer else strings.missed
        "rejected" -> if (direction == "outgoing") strings.declinedOutgoing else strings.declinedIncoming
        "cancelled" -> if (direction == "outgoing") strings.cancelled else strings.missed
        "failed" -> strings.failed
        else -> return null
    }
    // For example, an outgoing completed video call with duration_secs "125" becomes "Video call ·
    // Call duration 2:05".
    return "$callKind · $status"
}

/**
 * Gives a short label for a duration in seconds. Input that is not an integer, or is zero or
 * below, is returned as given. Three values have fixed labels, so 86400 gives "24h" rather than
 * the "1d" the day rule would give. Otherwise whole days win over whole hours: 172800 gives "2d",
 * 7200 gives "2h" and 90 gives "90s".
 */
internal fun disappearingDurationLabel(raw: String): String {
    val seconds = raw.trim().toIntOrNull() ?: return raw
    if (seconds <= 0) return raw
    return when (seconds) {
        86_400 -> "24h"
        604_800 -> "7d"
        7_776_000 -> "90d"
        else -> when {
            seconds % 86_400 == 0 -> "${seconds / 86_400}d"
            seconds % 3_600 == 0 -> "${seconds / 3_600}h"
            else -> "${seconds}s"
        }
    }
}

/**
 * Gives hours:mm:ss when there is at least one hour and m:ss otherwise. The leading part is never
 * padded. For example, 3725 seconds splits into 1 hour, 2 minutes and 5 seconds, giving "1:02:05",
 * and 65 gives "1:05".
 */
private fun formatSystemCallDuration(totalSeconds: Long): String {
    val hours = totalSeconds / 3_600
    val minutes = (totalSeconds % 3_600) / 60
    val seconds = totalSeconds % 60
    return if (hours > 0) {
        "$hours:${minutes.toString().padStart(2, '0')}:${seconds.toString().padStart(2, '0')}"
    } else {
        "$minutes:${seconds.toString().padStart(2, '0')}"
    }
}

// The localized "you" when the participant is the current user, otherwise the participant's name.
private fun participantLabel(
    payload: Map<String, String>,
    idKeys: Array<String>,
    nameKeys: Array<String>,
    currentUserId: String?,
    you: String,
): String? {
    // Takes the first id key with a non-blank trimmed value. Callers in this code pass one key per
    // array.
    val userId = idKeys.firstNotNullOfOrNull { payload.systemValue(it) }
    // The id must equal currentUserId exactly. A null currentUserId never matches because userId
    // is non-null at this point.
    if (userId?.isNotBlank() == true && userId == currentUserId) return you
    // When the id is not the current user, the first non-blank name is returned. The result is
    // null when no name key has a value, even if an id was present.
    return nameKeys.firstNotNullOfOrNull { payload.systemValue(it) }
}
