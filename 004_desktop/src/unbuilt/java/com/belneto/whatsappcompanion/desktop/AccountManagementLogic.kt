/*
 * Turns AccountSession data into account-screen decisions and Chinese display text: which sessions
 * count as connected, when to offer adopting staged data and onto which sessions, and labels for
 * status, channel, phone and last sync time. Every connection check goes through
 * isAccountConnected, so changing that rule shifts the status text, adopt visibility and target
 * lists together. determineTelegramLoginStep picks a login step from which fields are filled.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.AccountSession
import com.belneto.whatsappcompanion.AdoptStagingResult
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

fun isAccountConnected(session: AccountSession): Boolean =
    session.isActive && session.sessionStatus.equals("connected", ignoreCase = true)

fun shouldShowAdoptStaging(
    session: AccountSession,
    sessionsWithStaging: Set<String>
): Boolean = !isAccountConnected(session) && session.sessionId in sessionsWithStaging

fun adoptTargetCandidates(
    sessions: List<AccountSession>,
    source: AccountSession
): List<AccountSession> =
    sessions.filter { candidate ->
        candidate.sessionId != source.sessionId &&
            candidate.channelType.equals(source.channelType, ignoreCase = true) &&
            isAccountConnected(candidate)
    }

fun adoptStagingResultLines(result: AdoptStagingResult): List<String> =
    buildList {
        add("已转移 ${result.adoptedChats} 个会话、${result.adoptedMessages} 条消息")
        if (result.skippedChats != 0 || result.skippedMessages != 0) {
            add("另有 ${result.skippedChats} 个会话、${result.skippedMessages} 条消息因重复未转移")
        }
    }

fun accountConnectionStatusText(session: AccountSession): String = when {
    isAccountConnected(session) -> "已连接"
    // This is checked after the connected case, so a connected session with a permanent
    // relinkRequiredKind still reads as connected. Otherwise a relink status or kind shows the
    // reconnect text with any non-blank disconnect reason appended.
    session.sessionStatus.orEmpty().trim().equals("requires_relink", ignoreCase = true) ||
        session.sessionStatus.orEmpty().trim().equals("disconnected", ignoreCase = true) ||
        session.sessionStatus.orEmpty().trim().equals("logged_out", ignoreCase = true) ||
        session.relinkRequiredKind?.trim()?.equals("permanent", ignoreCase = true) == true ||
        session.relinkRequiredKind?.trim()?.equals("banned", ignoreCase = true) == true ->
        buildString {
            append("需要重新连接")
            session.disconnectReason?.trim()?.takeIf(String::isNotEmpty)?.let { append("：$it") }
        }
    else -> session.sessionStatus.orEmpty().trim().ifEmpty { "未知" }
}

fun accountChannelLabel(channelType: String): String = when (channelType.lowercase()) {
    "whatsapp" -> "WhatsApp"
    "telegram" -> "Telegram"
    "flore" -> "Flore"
    else -> channelType
}

fun accountPhoneLabel(phoneJid: String?): String {
    // Drops the JID domain: "15551234567@host" becomes "+15551234567".
    val phone = phoneJid?.substringBefore('@')?.trim().orEmpty()
    return if (phone.isEmpty()) "未绑定号码" else "+$phone"
}

fun accountIdentityLine(channelType: String, phoneJid: String?): String =
    "${accountChannelLabel(channelType)} · ${accountPhoneLabel(phoneJid)}"

fun formatAccountSyncTime(value: String?): String {
    val raw = value?.trim().orEmpty()
    if (raw.isEmpty()) return "从未同步"
    // The value must be an ISO-8601 instant; anything that fails to parse is shown as given
    // instead of throwing.
    return try {
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
            .format(Instant.parse(raw).atZone(ZoneId.systemDefault()))
    } catch (e: Throwable) {
        raw
    }
}

fun determineTelegramLoginStep(
    phoneNumber: String?,
    phoneCodeHash: String?,
    code: String?,
    password: String?
): TelegramLoginStep = when {
    // A password wins even without a phone number, and a code needs both phone and hash or the
    // step is Invalid.
    !password.isNullOrBlank() -> TelegramLoginStep.Password
    !code.isNullOrBlank() ->
        if (!phoneNumber.isNullOrBlank() && !phoneCodeHash.isNullOrBlank()) {
            TelegramLoginStep.Code
        } else {
            TelegramLoginStep.Invalid
        }
    !phoneNumber.isNullOrBlank() -> TelegramLoginStep.Phone
    else -> TelegramLoginStep.Invalid
}
