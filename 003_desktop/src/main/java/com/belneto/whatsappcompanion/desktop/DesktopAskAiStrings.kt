package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.resolveUiLanguageCode

/** Strings for Ask AI labels, status and error messages. */
internal data class DesktopAskAiStrings(
    val askAi: String,
    val indexing: String,
    val asking: String,
    val truncated: String,
    val close: String,
    val proRequired: String,
    val aiPointsExhausted: String,
    val ocrQuotaExceeded: String,
    val unrecognizable: String,
    val noText: String,
    val notFound: String,
    val attachmentNotFound: String,
    val failed: String,
    val copyLeft: String,
    val indexTimeout: String,
    val unsupportedServer: String,
    val sendRejected: String,
    val qaBinding: String,
    val qaNotFound: String,
    val qaRetryable: String,
    val qaPendingSaved: String,
    val previousStillAnswering: String,
    val assistantMissing: String,
    val staleForward: String,
)

/** Maps the product UI language to the desktop ask-AI string set; unknown languages get English. */
internal fun desktopAskAiStrings(uiLanguage: String?): DesktopAskAiStrings =
    when (resolveUiLanguageCode(uiLanguage.orEmpty())) {
        "zh" -> askAiChinese
        "ms" -> askAiMalay
        else -> askAiEnglish
    }

/**
 * Arguments bind by position, so each line must match its constructor parameter by order; swapping
 * two lines still compiles and shows the wrong message.
 */
private val askAiChinese = DesktopAskAiStrings(
    "问 AI",
    "正在识别这张图…",
    "正在问这张图",
    "部分内容被截断",
    "关闭",
    "问 AI 识别图片需要 Plus 或 Pro 会员",
    "AI 点数不足",
    "本期的图片识别页数已用完",
    "这张图片无法识别",
    "图片里没有识别到文字",
    "找不到这张图片(可能已被撤回)",
    "找不到这个附件(可能已被撤回)",
    "问 AI 失败，请稍后重试",
    "图片副本已留在 Flore AI 会话里",
    "可能仍在识别，稍后在 Flore AI 会话里查看",
    "当前服务器暂不支持问这张图",
    "问题没有发出，请重试",
    "问 AI 失败",
    "找不到这张图片的识别结果",
    "回答失败，可重试",
    "问题已保存，可重试",
    "上一个问题还在回答",
    "找不到 Flore 助手会话",
    "已在 Flore AI 会话里留了一份副本",
)

/**
 * This table is also the fallback for any unrecognized language, including a null one. Keep it
 * complete and in the same order as the other tables.
 */
private val askAiEnglish = DesktopAskAiStrings(
    "Ask AI",
    "Recognizing this image…",
    "Asking about this image",
    "Some of the image text was truncated",
    "Close",
    "Asking AI to read this image needs a Plus or Pro membership",
    "AI points exhausted",
    "You have used this period's image recognition pages",
    "This image cannot be recognized",
    "No text was found in this image",
    "Could not find this image (it may have been revoked)",
    "Could not find this attachment (it may have been revoked)",
    "Ask AI failed, please try again later",
    "A copy of the image was left in the Flore AI chat",
    "It may still be recognizing; check the Flore AI chat later",
    "This server does not support asking this image yet",
    "The question was not sent, please retry",
    "Ask AI failed",
    "Could not find the recognized text for this image",
    "The answer failed, retry",
    "Question saved, retry",
    "Previous question still being answered",
    "Could not find the Flore assistant chat",
    "A copy was left in the Flore AI chat",
)

/**
 * Line N here must translate line N of the English and Chinese tables, because the arguments are
 * positional.
 */
private val askAiMalay = DesktopAskAiStrings(
    "Tanya AI",
    "Sedang mengecam imej ini…",
    "Sedang menanya imej ini",
    "Sebahagian teks imej telah dipotong",
    "Tutup",
    "Tanya AI untuk imej ini memerlukan keahlian Plus atau Pro",
    "Mata AI habis",
    "Halaman pengecaman imej untuk tempoh ini telah habis",
    "Imej ini tidak dapat dikecam",
    "Tiada teks dikesan dalam imej ini",
    "Imej ini tidak dijumpai (mungkin telah ditarik balik)",
    "Lampiran ini tidak dijumpai (mungkin telah ditarik balik)",
    "Tanya AI gagal, sila cuba lagi kemudian",
    "Salinan imej telah ditinggalkan dalam perbualan Flore AI",
    "Mungkin masih dikecam; semak perbualan Flore AI kemudian",
    "Pelayan ini belum menyokong menanya imej ini",
    "Soalan tidak dihantar, sila cuba lagi",
    "Tanya AI gagal",
    "Hasil pengecaman imej ini tidak dijumpai",
    "Jawapan gagal, boleh cuba lagi",
    "Soalan disimpan, boleh cuba lagi",
    "Soalan sebelumnya masih dijawab",
    "Perbualan pembantu Flore tidak dijumpai",
    "Salinan telah ditinggalkan dalam perbualan Flore AI",
)
