/*
 * Supplies the allowed tone and gender values, maps them to Chinese display labels, and decides
 * whether the clear-chat row can be used.
 */
package com.belneto.whatsappcompanion.desktop

val CHAT_TONE_VALUES = listOf("friendly", "formal", "polite", "concise", "casual")

val CONTACT_GENDER_VALUES = listOf("unspecified", "male", "female", "neutral")

/**
 * Matching ignores case, and an unknown tone is returned unchanged, so "Warm" stays "Warm".
 */
fun chatToneLabel(tone: String): String = when (tone.lowercase()) {
    "friendly" -> "友好"
    "formal" -> "正式"
    "polite" -> "礼貌"
    "concise" -> "简洁"
    "casual" -> "随意"
    else -> tone
}

/**
 * Null or blank input counts as unspecified, and an unknown value such as "Other" is shown as
 * given, keeping its case.
 */
fun contactGenderLabel(gender: String?): String = when ((gender ?: "").ifBlank { "unspecified" }.lowercase()) {
    "unspecified" -> "未指定"
    "male" -> "男"
    "female" -> "女"
    "neutral" -> "中性"
    else -> gender ?: "未指定"
}

/**
 * True only when no clear is running and the clear-chat stage is Hidden.
 */
fun clearChatRowEnabled(
    clearingChat: Boolean,
    stage: ClearChatStage
): Boolean = !clearingChat && stage == ClearChatStage.Hidden
