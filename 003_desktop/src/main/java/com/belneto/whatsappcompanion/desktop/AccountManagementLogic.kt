/*
 * Pure helpers that turn AccountSession fields into what the Accounts screen shows: row actions,
 * status text, staging offers and labels. isAccountDisabled and isAccountConnected are the base
 * predicates, and most other rules build on them. A disabled account gets only delete-history. Any
 * other account gets disconnect plus a relink action for its channel. Staging adoption moves data
 * from a disconnected source to a connected, enabled session of the same channel.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.AccountSession
import com.belneto.whatsappcompanion.AdoptStagingResult
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** Chinese dialog/button labels for account rows. */

internal const val DELETE_HISTORY_ACCOUNT = "删除历史账号"

internal const val DELETE_HISTORY_ACCOUNT_MESSAGE =
    "要从 Flore Chat 删除此账号及其保留的聊天历史吗？"
internal const val DELETE = "删除"
internal const val CANCEL = "取消"

/** Pure account row policy helpers for the desktop Accounts screen. */

internal fun isAccountDisabled(session: AccountSession): Boolean =
    session.desiredState.equals("disabled", ignoreCase = true)

/**
 * Being disabled overrides everything else, so a disabled session that is still connected gets
 * only delete-history and no status line. Enabled rows always get DISCONNECT, whatever their
 * connection state.
 */
internal fun accountRowActions(session: AccountSession): AccountRowActions {
    if (isAccountDisabled(session)) {
        return AccountRowActions(setOf(AccountRowAction.DELETE_HISTORY), showStatusLine = false)
    }
    val actions = mutableSetOf(AccountRowAction.DISCONNECT)
    if (shouldOfferWhatsAppRelink(session)) {
        actions += AccountRowAction.WHATSAPP_CONNECT
    }
    if (shouldOfferTelegramRelink(session)) {
        actions += AccountRowAction.TELEGRAM_LOGIN
    }
    return AccountRowActions(actions, showStatusLine = true)
}

/**
 * WeChat counts as connected whenever isActive is true. Other channels also need sessionStatus to
 * equal "connected" ignoring case, so a null status never counts as connected.
 */
internal fun isAccountConnected(session: AccountSession): Boolean =
    if (session.channelType.equals("wechat", ignoreCase = true)) {
        session.isActive
    } else {
        session.isActive && session.sessionStatus.equals("connected", ignoreCase = true)
    }

/**
 * The session must be enabled, not connected, and already found to have staging data, meaning its
 * id is in sessionsWithStaging.
 */
internal fun shouldShowAdoptStaging(
    session: AccountSession,
    sessionsWithStaging: Set<String>,
): Boolean =
    !isAccountDisabled(session) &&
        !isAccountConnected(session) &&
        session.sessionId in sessionsWithStaging

/** Targets are other connected, enabled sessions of the same channel. */
internal fun adoptTargetCandidates(
    sessions: List<AccountSession>,
    source: AccountSession,
): List<AccountSession> =
    sessions.filter { candidate ->
        candidate.sessionId != source.sessionId &&
            candidate.channelType.equals(source.channelType, ignoreCase = true) &&
            isAccountConnected(candidate) &&
            !isAccountDisabled(candidate)
    }

/** Only sessions that are neither connected nor disabled are probed for staging. */
internal fun stagingProbeCandidates(sessions: List<AccountSession>): List<AccountSession> =
    sessions.filter { !isAccountConnected(it) && !isAccountDisabled(it) }

/** The skipped line is only added when something was skipped. */
internal fun adoptStagingResultLines(result: AdoptStagingResult): List<String> {
    val adopted = "已转移 ${result.adoptedChats} 个会话、${result.adoptedMessages} 条消息"
    // The result has one line when nothing was skipped. For example, 3 chats and 40 adopted
    // messages with 0/0 skipped gives only the adopted line. Any non-zero skip count adds a second
    // line.
    if (result.skippedChats == 0 && result.skippedMessages == 0) return listOf(adopted)
    return listOf(
        adopted,
        "另有 ${result.skippedChats} 个会话、${result.skippedMessages} 条消息因重复未转移",
    )
}

internal fun accountChannelLabel(channelType: String): String =
    desktopChannelPresentation(channelType, "zh").label

/**
 * WeChat skips status parsing and shows connected or unknown based only on isActive.
 */
internal fun accountConnectionStatusText(session: AccountSession): String {
    if (session.channelType.equals("wechat", ignoreCase = true)) {
        return if (session.isActive) "已连接" else "未知"
    }

    val status = session.sessionStatus?.trim().orEmpty()
    val relinkKind = session.relinkRequiredKind?.trim().orEmpty()
    // Any of three statuses, or a relinkRequiredKind of "permanent" or "banned", marks the session
    // as needing a relink. All comparisons ignore case and surrounding spaces.
    val relinkRequired =
        status.equals("requires_relink", ignoreCase = true) ||
            status.equals("disconnected", ignoreCase = true) ||
            status.equals("logged_out", ignoreCase = true) ||
            relinkKind.equals("permanent", ignoreCase = true) ||
            relinkKind.equals("banned", ignoreCase = true)

    // The connected check comes first, so a connected session whose relinkRequiredKind is
    // "permanent" still shows as connected. An unrecognised status is shown as its trimmed raw
    // text. A blank status falls back to unknown.
    return when {
        isAccountConnected(session) -> "已连接"
        relinkRequired ->
            buildString {
                append("需要重新连接")
                // The reason is appended after a colon only when it is non-blank after trimming.
                session.disconnectReason?.trim()?.takeIf { it.isNotEmpty() }?.let {
                    append("：")
                    append(it)
                }
            }
        status.isNotEmpty() -> status
        else -> "未知"
    }
}

/**
 * Offered only for enabled WhatsApp sessions that are not connected.
 */
internal fun shouldOfferWhatsAppRelink(session: AccountSession): Boolean =
    !isAccountDisabled(session) &&
        session.channelType.equals("whatsapp", ignoreCase = true) &&
        !isAccountConnected(session)

/**
 * Same rule as the WhatsApp check, but for the Telegram channel.
 */
internal fun shouldOfferTelegramRelink(session: AccountSession): Boolean =
    !isAccountDisabled(session) &&
        session.channelType.equals("telegram", ignoreCase = true) &&
        !isAccountConnected(session)

internal fun accountPhoneLabel(phoneJid: String?): String {
    // Takes the part of the JID before '@' and adds '+', so "123@x" gives "+123". Null, empty, or
    // a JID starting with '@' gives the unbound label.
    val user = phoneJid?.substringBefore('@')?.trim().orEmpty()
    return if (user.isNotEmpty()) "+$user" else "未绑定号码"
}

internal fun accountIdentityLine(channelType: String, phoneJid: String?): String =
    "${accountChannelLabel(channelType)} · ${accountPhoneLabel(phoneJid)}"

/**
 * The value is parsed as an ISO-8601 instant and shown in the system time zone as yyyy-MM-dd
 * HH:mm. Input that fails to parse is returned as the trimmed raw string, and blank input gives
 * the never-synced label.
 */
internal fun formatAccountSyncTime(value: String?): String {
    val raw = value?.trim().orEmpty()
    if (raw.isEmpty()) return "从未同步"
    return runCatching {
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
            .format(Instant.parse(raw).atZone(ZoneId.systemDefault()))
    }.getOrDefault(raw)
}


/**
 * A non-blank password always wins, even without a phone or code. Next comes a code, which also
 * needs a phone and hash. A phone alone means the phone step, and anything else is Invalid.
 */
internal fun determineTelegramLoginStep(
    phoneNumber: String?,
    phoneCodeHash: String?,
    code: String?,
    password: String?,
): TelegramLoginStep =
    when {
        !password.isNullOrBlank() -> TelegramLoginStep.Password
        !code.isNullOrBlank() ->
            // A code is never accepted without its matching phone and hash.
            if (phoneNumber.isNullOrBlank() || phoneCodeHash.isNullOrBlank()) TelegramLoginStep.Invalid else TelegramLoginStep.Code
        !phoneNumber.isNullOrBlank() -> TelegramLoginStep.Phone
        else -> TelegramLoginStep.Invalid
    }
