package com.belneto.whatsappcompanion.desktop

/**
 * Every field is required with no defaults, so each copy set must supply all strings: browser
 * sign-in, email or code login, session restore and QR states.
 */
data class DesktopLoginCopy(
    val brand: String,
    val tagline: String,
    val googleSignIn: String,
    val waitingForBrowser: String,
    val reopenBrowser: String,
    val cancelReturn: String,
    val browserTimeoutHint: String,
    val loginProblem: String,
    val retry: String,
    val floreId: String,
    val email: String,
    val password: String,
    val logIn: String,
    val sendLoginCode: String,
    val otpCode: String,
    val logInWithEmailCode: String,
    val wrongCredentials: String,
    val baseUrl: String,
    val apiKey: String,
    val load: String,
    val restoringSession: String,
    val qrLoading: String,
    val scanPrompt: String,
    val qrExpired: String,
    val qrRefresh: String,
    val qrDenied: String,
    val qrUsedElsewhere: String,
)
