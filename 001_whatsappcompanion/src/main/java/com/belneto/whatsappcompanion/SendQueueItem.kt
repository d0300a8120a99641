/*
 * Models one send-queue entry built from a JSON object, and maps language codes to display names.
 * fromJson needs only sendId; every other field falls back to a default or an optional value, so
 * partial records still produce an item whose status flags can be checked. languageDisplayLabel
 * does not depend on the queue type and picks a Chinese or English table from the UI language
 * prefix.
 */
package com.belneto.whatsappcompanion

import java.util.Locale

import org.json.JSONObject

/**
 * One entry in the send queue.
 */
data class SendQueueItem(
    val sendId: String,
    /** "pending" | "sent" | "failed" */
    val status: String,
    val text: String,
    val externalMessageId: String?,
    val errorMessage: String?,
    val failureType: String?,
    val attemptCount: Int,
    val lastAttemptAt: String?,
    val queuedAt: String,
    val sentAt: String?,
) {
    /**
     * The three flags compare exact lowercase strings, so a status outside the three known values
     * leaves all of them false.
     */
    val isSent get() = status == "sent"
    val isFailed get() = status == "failed"
    val isPending get() = status == "pending"

    companion object {
        /**
         * A missing status defaults to "pending", so such an entry counts as pending; a missing
         * sendId makes getString throw JSONException.
         */
        fun fromJson(json: JSONObject) = SendQueueItem(
            sendId            = json.getString("sendId"),
            status            = json.optString("status", "pending"),
            text              = json.optString("text", ""),
            externalMessageId = json.optionalString("externalMessageId"),
            errorMessage      = json.optionalString("errorMessage"),
            failureType       = json.optionalString("failureType"),
            attemptCount      = json.optInt("attemptCount", 0),
            lastAttemptAt     = json.optionalString("lastAttemptAt"),
            queuedAt          = json.optString("queuedAt", ""),
            sentAt            = json.optionalString("sentAt"),
        )
    }
}

/**
 * Display name for a language [code], in Chinese when [uiLanguage] starts with "zh",
 * otherwise in English. Unknown codes are returned as given.
 */
fun languageDisplayLabel(code: String, uiLanguage: String = "en"): String {
    // Locale.ROOT keeps lowercasing independent of the device locale; for example "zh-TW" or "ZH"
    // selects Chinese, while "fr" selects English.
    val chinese = uiLanguage.lowercase(Locale.ROOT).startsWith("zh")
    return if (chinese) {
        // Codes match case-insensitively, so "JA" gets the ja label, but an unknown code is
        // returned with its original casing.
        when (code.lowercase(Locale.ROOT)) {
            "de" -> "\u5fb7\u8bed"
            "en" -> "\u82f1\u8bed"
            "es" -> "\u897f\u73ed\u7259\u8bed"
            "fr" -> "\u6cd5\u8bed"
            "id" -> "\u5370\u5c3c\u8bed"
            "it" -> "\u610f\u5927\u5229\u8bed"
            "ja" -> "\u65e5\u8bed"
            "ko" -> "\u97e9\u8bed"
            "ms" -> "\u9a6c\u6765\u8bed"
            "pt" -> "\u8461\u8404\u7259\u8bed"
            "th" -> "\u6cf0\u8bed"
            "vi" -> "\u8d8a\u5357\u8bed"
            "zh" -> "\u4e2d\u6587"
            else -> code
        }
    } else {
        // This table covers the same codes as the Chinese one; a regional code such as "pt-BR"
        // matches no branch and comes back unchanged.
        when (code.lowercase(Locale.ROOT)) {
            "de" -> "German"
            "en" -> "English"
            "es" -> "Spanish"
            "fr" -> "French"
            "id" -> "Indonesian"
            "it" -> "Italian"
            "ja" -> "Japanese"
            "ko" -> "Korean"
            "ms" -> "Malay"
            "pt" -> "Portuguese"
            "th" -> "Thai"
            "vi" -> "Vietnamese"
            "zh" -> "Chinese"
            else -> code
        }
    }
}
