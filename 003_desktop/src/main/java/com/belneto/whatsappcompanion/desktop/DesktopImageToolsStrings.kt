/*
 * Supplies the labels and messages for the desktop image tools (text extraction, translation,
 * forwarding) and turns result codes into display text. desktopImageToolsStrings picks one of
 * three fixed tables from a UI language code. The three mapping functions each read a single field
 * from whichever table the caller passes in. The tables are private constants built once, so every
 * caller asking for the same language shares the same instance.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.resolveUiLanguageCode

/**
 * Holds one string per label or message. Every field is plain text except selectedCount, which
 * takes the number of chosen chats and returns the counter label, so each table places the number
 * where its wording needs it. Because that field is a lambda, data-class equality compares it by
 * reference, so two tables with identical text but separately written lambdas are not equal.
 */
data class DesktopImageToolsStrings(
    val extractText: String,
    val translate: String,
    val showOriginal: String,
    val forward: String,
    val recognizing: String,
    val noText: String,
    val copyAll: String,
    val copied: String,
    val copyFailed: String,
    val close: String,
    val proRequired: String,
    val aiPointsExhausted: String,
    val ocrQuotaExceeded: String,
    val tooLarge: String,
    val unsupported: String,
    val notFound: String,
    val recognitionFailed: String,
    val forwardTitle: String,
    val searchChats: String,
    val loadMoreChats: String,
    val send: String,
    val cancel: String,
    val sending: String,
    val selectedCount: (Int) -> String,
    val forwardLimit: String,
    val sent: String,
    val chatNotFound: String,
    val sourceMissing: String,
    val sendFailed: String,
    val viewOnceNotForwardable: String,
)

/**
 * A null language becomes an empty string before resolution. Any resolved code other than "zh" or
 * "ms" falls to the English table, so an unrecognized language still gets complete text. For
 * example, if resolveUiLanguageCode yields "ms" the Malay table is returned, and if it yields "fr"
 * the English table is returned.
 */
internal fun desktopImageToolsStrings(uiLanguage: String?): DesktopImageToolsStrings =
    when (resolveUiLanguageCode(uiLanguage.orEmpty())) {
        "zh" -> imageToolsChinese
        "ms" -> imageToolsMalay
        else -> imageToolsEnglish
    }

/**
 * With no else branch this when must name every OverlayError case, so adding a case fails to
 * compile until it gets a message here.
 */
internal fun overlayErrorText(error: OverlayError, strings: DesktopImageToolsStrings): String =
    when (error) {
        OverlayError.ProRequired -> strings.proRequired
        OverlayError.AiPointsExhausted -> strings.aiPointsExhausted
        OverlayError.OcrQuotaExceeded -> strings.ocrQuotaExceeded
        OverlayError.TooLarge -> strings.tooLarge
        OverlayError.Unsupported -> strings.unsupported
        OverlayError.NotFound -> strings.notFound
        // Unauthorized has no message of its own and is shown the same as a general recognition
        // failure.
        OverlayError.Unauthorized, OverlayError.Failed -> strings.recognitionFailed
    }

/**
 * Maps one ForwardTargetOutcome to its message. Like the other mappers, it must list every case,
 * so a new outcome needs a matching string.
 */
internal fun forwardTargetText(outcome: ForwardTargetOutcome, strings: DesktopImageToolsStrings): String =
    when (outcome) {
        ForwardTargetOutcome.Sent -> strings.sent
        ForwardTargetOutcome.ChatNotFound -> strings.chatNotFound
        ForwardTargetOutcome.SourceMissing -> strings.sourceMissing
        // Shares sendFailed with ForwardRejectReason.Failed, so both failures show the same text.
        ForwardTargetOutcome.Failed -> strings.sendFailed
    }

/**
 * Apart from viewOnceNotForwardable, this mapper reuses fields shared with other cases
 * (forwardLimit, sendFailed) rather than having fields of its own.
 */
internal fun forwardRejectText(reason: ForwardRejectReason, strings: DesktopImageToolsStrings): String =
    when (reason) {
        ForwardRejectReason.ViewOnce -> strings.viewOnceNotForwardable
        // The limit in this message is literal text in each table, so it always reads 9 regardless
        // of what raised TooManyTargets.
        ForwardRejectReason.TooManyTargets -> strings.forwardLimit
        ForwardRejectReason.Failed -> strings.sendFailed
    }

/**
 * The text is written as Unicode escapes, which keeps the source file ASCII-only. The "9" in
 * selectedCount and forwardLimit is literal, so changing the forward limit means editing it in all
 * three tables.
 */
private val imageToolsChinese = DesktopImageToolsStrings(
    extractText = "\u63d0\u53d6\u6587\u5b57", translate = "\u7ffb\u8bd1",
    showOriginal = "\u539f\u56fe", forward = "\u8f6c\u53d1\u2026",
    recognizing = "\u6b63\u5728\u8bc6\u522b\u2026", noText = "\u6ca1\u6709\u8bc6\u522b\u5230\u6587\u5b57",
    copyAll = "\u590d\u5236\u5168\u90e8", copied = "\u5df2\u590d\u5236",
    copyFailed = "\u590d\u5236\u5931\u8d25", close = "\u5173\u95ed",
    proRequired = "\u63d0\u53d6\u6587\u5b57\u548c\u7ffb\u8bd1\u56fe\u7247\u9700\u8981 Plus \u6216 Pro \u4f1a\u5458",
    aiPointsExhausted = "AI \u70b9\u6570\u4e0d\u8db3\u3002",
    ocrQuotaExceeded = "\u672c\u671f\u7684\u56fe\u7247\u8bc6\u522b\u9875\u6570\u5df2\u7528\u5b8c",
    tooLarge = "\u56fe\u7247\u592a\u5927\uff0c\u65e0\u6cd5\u8bc6\u522b",
    unsupported = "\u4e0d\u652f\u6301\u8fd9\u79cd\u56fe\u7247\u683c\u5f0f",
    notFound = "\u627e\u4e0d\u5230\u8fd9\u5f20\u56fe\u7247(\u53ef\u80fd\u5df2\u88ab\u64a4\u56de\u6216\u5220\u9664)",
    recognitionFailed = "\u8bc6\u522b\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5",
    forwardTitle = "\u8f6c\u53d1\u7ed9", searchChats = "\u641c\u7d22\u4f1a\u8bdd",
    loadMoreChats = "\u52a0\u8f7d\u66f4\u591a\u4f1a\u8bdd", send = "\u53d1\u9001",
    cancel = "\u53d6\u6d88",
    sending = "\u6b63\u5728\u53d1\u9001\u2026",
    selectedCount = { n -> "\u5df2\u9009 $n / 9" },
    forwardLimit = "\u4e00\u6b21\u6700\u591a\u8f6c\u53d1\u7ed9 9 \u4e2a\u4f1a\u8bdd",
    sent = "\u5df2\u53d1\u9001",
    chatNotFound = "\u4f1a\u8bdd\u4e0d\u5b58\u5728",
    sourceMissing = "\u539f\u56fe\u5df2\u4e0d\u5728\u670d\u52a1\u5668\u4e0a",
    sendFailed = "\u53d1\u9001\u5931\u8d25",
    viewOnceNotForwardable = "\u9605\u540e\u5373\u711a\u7684\u5185\u5bb9\u4e0d\u80fd\u8f6c\u53d1",
)

/**
 * Fallback for every language code not matched above. The constructor requires every field, so
 * adding a field to the class means giving it a value here and in both other tables.
 */
private val imageToolsEnglish = DesktopImageToolsStrings(
    extractText = "Extract text", translate = "Translate",
    showOriginal = "Original", forward = "Forward\u2026",
    recognizing = "Recognizing\u2026", noText = "No text found",
    copyAll = "Copy all", copied = "Copied", copyFailed = "Copy failed", close = "Close",
    proRequired = "Extracting and translating text in images needs a Plus or Pro membership",
    aiPointsExhausted = "AI points exhausted.",
    ocrQuotaExceeded = "You have used this period's image recognition pages",
    tooLarge = "The image is too large to recognize",
    unsupported = "This image format is not supported",
    notFound = "Could not find this image (it may have been revoked or deleted)",
    recognitionFailed = "Recognition failed, please try again later",
    forwardTitle = "Forward to", searchChats = "Search chats",
    loadMoreChats = "Load more chats", send = "Send", cancel = "Cancel",
    sending = "Sending\u2026",
    selectedCount = { n -> "$n / 9 selected" },
    forwardLimit = "You can forward to at most 9 chats at a time",
    sent = "Sent", chatNotFound = "Chat not found",
    sourceMissing = "The original is no longer on the server",
    sendFailed = "Failed to send", viewOnceNotForwardable = "View-once content cannot be forwarded",
)

/**
 * Chosen only when the resolved code is "ms". Like the English table, its selectedCount puts the
 * count first and the fixed 9 after the slash.
 */
private val imageToolsMalay = DesktopImageToolsStrings(
    extractText = "Ekstrak teks", translate = "Terjemah",
    showOriginal = "Asal", forward = "Majukan\u2026",
    recognizing = "Sedang mengecam\u2026", noText = "Tiada teks dikesan",
    copyAll = "Salin semua", copied = "Disalin", copyFailed = "Gagal disalin", close = "Tutup",
    proRequired = "Ekstrak dan terjemah teks dalam imej memerlukan keahlian Plus atau Pro",
    aiPointsExhausted = "Mata AI habis.",
    ocrQuotaExceeded = "Halaman pengecaman imej untuk tempoh ini telah habis",
    tooLarge = "Imej terlalu besar untuk dikecam",
    unsupported = "Format imej ini tidak disokong",
    notFound = "Imej ini tidak dijumpai (mungkin telah ditarik balik atau dipadam)",
    recognitionFailed = "Pengecaman gagal, sila cuba lagi kemudian",
    forwardTitle = "Majukan kepada", searchChats = "Cari perbualan",
    loadMoreChats = "Muatkan lebih banyak perbualan", send = "Hantar", cancel = "Batal",
    sending = "Sedang menghantar\u2026",
    selectedCount = { n -> "$n / 9 dipilih" },
    forwardLimit = "Anda boleh memajukan kepada paling banyak 9 perbualan sekali gus",
    sent = "Dihantar", chatNotFound = "Perbualan tidak dijumpai",
    sourceMissing = "Fail asal tiada lagi di pelayan",
    sendFailed = "Gagal dihantar",
    viewOnceNotForwardable = "Kandungan sekali lihat tidak boleh dimajukan",
)
