package com.belneto.whatsappcompanion.desktop

/**
 * A user-visible desktop error message must never contain a JVM class or package
 * name (e.g. `com.belneto.whatsappcompanion.desktop.ApiException`). These helpers
 * return calm recovery copy instead of any implementation detail. The raw stack
 * trace is written to [System.err] for diagnosis and is never surfaced in the UI.
 */

/** Matches fully-qualified JVM class/package names, e.g.
 *  `com.belneto.whatsappcompanion.desktop.ApiException`,
 *  `java.net.UnknownHostException`, `kotlin.jvm.functions.Function0`. */
private val JVM_CLASS_OR_PACKAGE = Regex(
    // A dotted path whose tail starts with an uppercase letter is a
    // fully-qualified class name (lowercase segments are package parts). Also
    // catch well-known JVM root packages and any class ending in Exception/Error
    // on its own. Conservative: only leak-shaped tokens.
    "(?:[a-z][a-z0-9_]*(?:[./][a-z][a-z0-9_]*)+[./][A-Z][A-Za-z0-9_\$]*)" +
        "|(?:\\b(?:com|org|net|java|javax|jakarta|sun|jdk|kotlin|androidx)\\b)" +
        "|(?:\\b[A-Z][A-Za-z0-9_\$]*(?:Exception|Error)\\b)"
)

internal fun containsJvmClassOrPackage(text: String): Boolean = JVM_CLASS_OR_PACKAGE.containsMatchIn(text)

internal fun assertNoJvmClassOrPackage(text: String) {
    // Throws IllegalStateException, so a leaked name fails loudly instead of reaching the UI.
    check(!containsJvmClassOrPackage(text)) {
        "user-visible copy leaked a class or package name: $text"
    }
}

internal fun humanizeLoginFailure(error: Throwable, uiLanguage: String): String {
    System.err.println("[desktop-login] ${error.stackTraceToString()}")
    val copy = desktopLoginCopy(uiLanguage)
    // Searches both message and toString, so a marker in either is seen.
    val raw = listOfNotNull(error.message, error.toString()).joinToString("\n")
    // "401" matches case-sensitively; the other two markers ignore case.
    val looksLikeBadCredentials = raw.contains("401") ||
        raw.lowercase().contains("invalid_credentials") ||
        raw.lowercase().contains("incorrect")
    // Falls back to the generic copy if the localized string itself trips the filter.
    val visible = if (looksLikeBadCredentials && !containsJvmClassOrPackage(copy.wrongCredentials)) {
        copy.wrongCredentials
    } else {
        copy.loginProblem
    }
    assertNoJvmClassOrPackage(visible)
    return visible
}

internal fun userFacingDialogError(error: Throwable, fallback: String): String {
    System.err.println("[desktop-dialog] ${error.stackTraceToString()}")
    val message = error.message?.trim().orEmpty()
    // The raw message is shown only if non-blank and free of class names;
    // "java.net.UnknownHostException: host", or text with the word "net", falls back.
    val visible = if (message.isNotEmpty() && !containsJvmClassOrPackage(message)) message else fallback
    return if (containsJvmClassOrPackage(visible)) fallback else visible
}
