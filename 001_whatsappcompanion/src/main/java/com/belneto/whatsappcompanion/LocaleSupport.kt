package com.belneto.whatsappcompanion

import java.util.Locale

/**
 * Codes outside en, zh, ms and ta, including "auto", follow the device language, else English.
 */
fun resolveUiLanguageCode(code: String): String {
    // Whitespace and case are ignored, so " ZH " resolves to "zh".
    val normalized = code.trim().lowercase(Locale.ROOT)
    return when (normalized) {
        "en", "zh", "ms", "ta" -> normalized
        else -> {
            // Fall back to the device language when it is one of the supported UI languages
            val deviceLanguage = Locale.getDefault().language.lowercase(Locale.ROOT)
            when (deviceLanguage) {
                "zh", "ms", "ta" -> deviceLanguage
                else -> "en"
            }
        }
    }
}
