/*
 * Fixed lists of content and UI languages, with lookups that map a code to its option, label or
 * flag. The two lookups fall back differently: an unknown content code gets a placeholder built
 * from the code itself, while an unknown UI code gets the first UI entry.
 */
package com.belneto.whatsappcompanion

val SUPPORTED_LANGUAGE_OPTIONS = listOf(
    LanguageOption("en", "English", "🇬🇧"),
    LanguageOption("zh", "中文", "🇨🇳"),
    LanguageOption("ms", "Malay", "🇲🇾"),
    LanguageOption("ta", "Tamil", "🇮🇳"),
    LanguageOption("bn", "Bengali", "🇧🇩"),
    LanguageOption("id", "Indonesian", "🇮🇩"),
    LanguageOption("ar", "Arabic", "🇸🇦"),
    LanguageOption("hi", "Hindi", "🇮🇳"),
    LanguageOption("ur", "Urdu", "🇵🇰"),
    LanguageOption("ja", "Japanese", "🇯🇵"),
    LanguageOption("ko", "Korean", "🇰🇷"),
    LanguageOption("th", "Thai", "🇹🇭"),
    LanguageOption("vi", "Vietnamese", "🇻🇳"),
    LanguageOption("es", "Spanish", "🇪🇸"),
    LanguageOption("fr", "French", "🇫🇷"),
    LanguageOption("de", "German", "🇩🇪"),
    LanguageOption("it", "Italian", "🇮🇹"),
    LanguageOption("pt", "Portuguese", "🇵🇹"),
)

/**
 * The first entry is also the fallback for unknown UI codes, so it must stay "auto".
 */
val SUPPORTED_UI_LANGUAGE_OPTIONS = listOf(
    LanguageOption("auto", "Auto (Device)", "🌐"),
    LanguageOption("en", "English", "🇬🇧"),
    LanguageOption("zh", "中文", "🇨🇳"),
    LanguageOption("ms", "Malay", "🇲🇾"),
    LanguageOption("ta", "Tamil", "🇮🇳"),
)

/**
 * The match is exact and case-sensitive, so "xx" or "EN" yields a label equal to the code and the
 * globe flag.
 */
fun languageOptionFor(code: String): LanguageOption =
    SUPPORTED_LANGUAGE_OPTIONS.firstOrNull { it.code == code } ?: LanguageOption(code, code, "🌐")

fun languageLabelFor(code: String): String = languageOptionFor(code).label

fun languageFlagFor(code: String): String = languageOptionFor(code).flag

/**
 * An unmatched code, such as "fr", resolves to the "auto" entry.
 */
fun uiLanguageOptionFor(code: String): LanguageOption =
    SUPPORTED_UI_LANGUAGE_OPTIONS.firstOrNull { it.code == code } ?: SUPPORTED_UI_LANGUAGE_OPTIONS.first()

fun uiLanguageLabelFor(code: String): String = uiLanguageOptionFor(code).label
