/*
 * Supplies the text for the desktop sign-in screens as one immutable value per language. A single
 * function passes the caller's language string through resolveUiLanguageCode and compares the
 * result with the exact literals "ms", "ta" and "zh" to pick a branch. Each branch builds a
 * complete DesktopLoginCopy by named arguments, so a screen reads every label from one object
 * instead of looking strings up one by one. A fresh instance is built on every call, with nothing
 * cached or shared between calls. Because the class is a data class, two calls that resolve to the
 * same code return objects that compare equal, which lets a caller compare copies to see whether
 * the language actually changed. Non-ASCII text is written as Unicode escapes, and the ellipsis in
 * the loading and waiting labels is the single character U+2026, not three dots.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.resolveUiLanguageCode

/**
 * Holds 27 non-null String fields covering several login paths: the browser-based Google flow with
 * its wait, reopen, cancel and timeout states; Flore ID and password entry; email one-time-code
 * login; a base URL and API key form with its load action; session restore; and the QR-code states
 * for loading, scanning, expiry, refresh, rejection and use elsewhere. No field has a default
 * value, so adding one fails compilation until all four branches of desktopLoginCopy supply it,
 * and that is what keeps every language complete. The otpCode label states a six-digit length in
 * each branch, so changing the code length means editing all four otpCode values.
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

/**
 * Returns the login copy for the resolved UI language. Only ms, ta and zh have
 * translations; every other language falls back to English. Brand and
 * developer-facing labels stay in English.
 */
internal fun desktopLoginCopy(uiLanguage: String): DesktopLoginCopy =
    when (resolveUiLanguageCode(uiLanguage)) {
        "ms" -> DesktopLoginCopy(
            brand = "Flore Chat", tagline = "Rakan sembang berbilang bahasa anda",
            googleSignIn = "Log masuk dengan Google", waitingForBrowser = "Menunggu pelayar\u2026",
            reopenBrowser = "Buka semula pelayar", cancelReturn = "Batal",
            browserTimeoutHint = "Masih menunggu. Anda boleh buka semula pelayar atau batal.",
            loginProblem = "Log masuk menghadapi masalah. Sila cuba lagi.", retry = "Cuba lagi",
            floreId = "Flore ID", email = "E-mel", password = "Kata laluan", logIn = "Log masuk",
            sendLoginCode = "Hantar kod log masuk", otpCode = "Kod 6 digit",
            logInWithEmailCode = "Log masuk dengan kod e-mel", wrongCredentials = "Flore ID atau kata laluan tidak betul",
            baseUrl = "Base URL", apiKey = "API key", load = "Load",
            restoringSession = "Memulihkan sesi\u2026", qrLoading = "Memuatkan kod QR\u2026",
            scanPrompt = "Imbas dengan aplikasi Flore Chat pada telefon anda untuk log masuk",
            qrExpired = "Kod QR telah tamat tempoh", qrRefresh = "Muat semula kod QR",
            qrDenied = "Log masuk ditolak pada telefon anda",
            qrUsedElsewhere = "Kod QR ini digunakan di tempat lain",
        )
        "ta" -> DesktopLoginCopy(
            brand = "Flore Chat",
            tagline = "\u0b89\u0b99\u0bcd\u0b95\u0bb3\u0bcd \u0baa\u0bb2\u0bae\u0bca\u0bb4\u0bbf \u0b85\u0bb0\u0b9f\u0bcd\u0b9f\u0bc8 \u0ba4\u0bcb\u0bb4\u0bbf",
            googleSignIn = "Google \u0bae\u0bc2\u0bb2\u0bae\u0bcd \u0b89\u0bb3\u0bcd\u0ba8\u0bc1\u0bb4\u0bc8",
            waitingForBrowser = "\u0b89\u0bb2\u0bbe\u0bb5\u0bbf\u0baf\u0bbe\u0bb3\u0bc8 \u0b95\u0bbe\u0ba4\u0bcd\u0ba4\u0bbf\u0bb0\u0bc1\u0b95\u0bcd\u0b95\u0bbf\u0bb1\u0bcb\u0bae\u2026",
            reopenBrowser = "\u0b89\u0bb2\u0bbe\u0bb5\u0bbf\u0baf\u0bbe\u0bb3\u0bc8 \u0bae\u0bc0\u0ba3\u0bcd\u0b9f\u0bc1\u0bae\u0bcd \u0ba4\u0bbf\u0bb1\u0b95\u0bcd\u0b95\u0bb5\u0bc1\u0bae\u0bcd",
            cancelReturn = "\u0bb0\u0ba4\u0bcd\u0ba4\u0bc1",
            browserTimeoutHint = "\u0b87\u0ba9\u0bcd\u0ba9\u0bc1\u0bae\u0bcd \u0b95\u0bbe\u0ba4\u0bcd\u0ba4\u0bbf\u0b95\u0bcd\u0b95\u0bbf\u0bb1\u0bcb\u0bae\u0bcd. \u0b89\u0bb2\u0bbe\u0bb5\u0bbf\u0baf\u0bbe\u0bb3\u0bc8 \u0bae\u0bc0\u0ba3\u0bcd\u0b9f\u0bc1\u0bae\u0bcd \u0ba4\u0bbf\u0bb1\u0b95\u0bcd\u0b95\u0bb5\u0bc1\u0bae\u0bcd \u0b85\u0bb2\u0bcd\u0bb2\u0ba4\u0bc1 \u0bb0\u0ba4\u0bcd\u0ba4\u0bc1 \u0b9a\u0bc6\u0baf\u0bcd\u0baf\u0bb5\u0bc1\u0bae\u0bcd.",
            loginProblem = "\u0b89\u0bb3\u0bcd\u0ba8\u0bc1\u0bb4\u0bc8\u0baf\u0bbf\u0bb2\u0bcd \u0b9a\u0bbf\u0b95\u0bcd\u0b95\u0bb2\u0bcd. \u0bae\u0bc0\u0ba3\u0bcd\u0b9f\u0bc1\u0bae\u0bcd \u0bae\u0bc1\u0baf\u0bb1\u0bcd\u0b9a\u0bbf",
            retry = "\u0bae\u0bc0\u0ba3\u0bcd\u0b9f\u0bc1\u0bae\u0bcd \u0bae\u0bc1\u0baf\u0bb1\u0bcd\u0b9a\u0bbf",
            floreId = "Flore ID", email = "\u0bae\u0bbf\u0ba9\u0bcd\u0ba9\u0b9e\u0bcd\u0b9a\u0bb2\u0bcd",
            password = "\u0b95\u0b9f\u0bb5\u0bc1\u0b9a\u0bcd\u0b9a\u0bca\u0bb2\u0bcd",
            logIn = "\u0b89\u0bb3\u0bcd\u0ba8\u0bc1\u0bb4\u0bc8",
            sendLoginCode = "\u0b89\u0bb3\u0bcd\u0ba8\u0bc1\u0bb4\u0bc8 \u0b95\u0bc1\u0bb1\u0bbf\u0baf\u0bc0\u0b9f\u0bcd\u0b9f\u0bc8 \u0b85\u0ba9\u0bc1\u0baa\u0bcd\u0baa\u0bc1\u0b95",
            otpCode = "6 \u0b87\u0bb2\u0b95\u0bcd\u0b95\u0ba4\u0bcd \u0b95\u0bc1\u0bb1\u0bbf",
            logInWithEmailCode = "\u0bae\u0bbf\u0ba9\u0bcd\u0ba9\u0b9e\u0bcd\u0b9a\u0bb2\u0bcd \u0b95\u0bc1\u0bb1\u0bbf\u0baf\u0bc1\u0b9f\u0ba9\u0bcd \u0b89\u0bb3\u0bcd\u0ba8\u0bc1\u0bb4\u0bc8",
            wrongCredentials = "Flore ID \u0b85\u0bb2\u0bcd\u0bb2\u0ba4\u0bc1 \u0b95\u0b9f\u0bb5\u0bc1\u0b9a\u0bcd\u0b9a\u0bca\u0bb2\u0bcd \u0ba4\u0bb5\u0bb1\u0bbe\u0ba9\u0ba4\u0bc1",
            baseUrl = "Base URL", apiKey = "API key", load = "Load",
            restoringSession = "\u0b85\u0bae\u0bb0\u0bcd\u0bb5\u0bc8 \u0bae\u0bc0\u0b9f\u0bcd\u0b9f\u0bc6\u0b9f\u0bc1\u0b95\u0bcd\u0b95\u0bbf\u0bb1\u0ba4\u0bc1\u2026",
            qrLoading = "QR \u0b95\u0bc1\u0bb1\u0bbf\u0baf\u0bc0\u0b9f\u0bc1 \u0b8f\u0bb1\u0bcd\u0bb1\u0baa\u0bcd\u0baa\u0b9f\u0bc1\u0b95\u0bbf\u0bb1\u0ba4\u0bc1\u2026",
            scanPrompt = "\u0b89\u0bb3\u0bcd\u0ba8\u0bc1\u0bb4\u0bc8\u0baf \u0b89\u0b99\u0bcd\u0b95\u0bb3\u0bcd \u0bae\u0bca\u0baa\u0bc8\u0bb2\u0bbf\u0bb2\u0bcd \u0b89\u0bb3\u0bcd\u0bb3 Flore Chat \u0b9a\u0bc6\u0baf\u0bb2\u0bbf\u0baf\u0bbe\u0bb2\u0bcd \u0bb8\u0bcd\u0b95\u0bc7\u0ba9\u0bcd \u0b9a\u0bc6\u0baf\u0bcd\u0baf\u0bb5\u0bc1\u0bae\u0bcd",
            qrExpired = "QR \u0b95\u0bc1\u0bb1\u0bbf\u0baf\u0bc0\u0b9f\u0bcd\u0b9f\u0bbf\u0ba9\u0bcd \u0b95\u0bbe\u0bb2\u0bbe\u0bb5\u0ba4\u0bbf \u0bae\u0bc1\u0b9f\u0bbf\u0ba8\u0bcd\u0ba4\u0ba4\u0bc1",
            qrRefresh = "QR \u0b95\u0bc1\u0bb1\u0bbf\u0baf\u0bc0\u0b9f\u0bcd\u0b9f\u0bc8\u0baa\u0bcd \u0baa\u0bc1\u0ba4\u0bc1\u0baa\u0bcd\u0baa\u0bbf\u0b95\u0bcd\u0b95\u0bb5\u0bc1\u0bae\u0bcd",
            qrDenied = "\u0b89\u0b99\u0bcd\u0b95\u0bb3\u0bcd \u0bae\u0bca\u0baa\u0bc8\u0bb2\u0bbf\u0bb2\u0bcd \u0b89\u0bb3\u0bcd\u0ba8\u0bc1\u0bb4\u0bc8\u0bb5\u0bc1 \u0ba8\u0bbf\u0bb0\u0bbe\u0b95\u0bb0\u0bbf\u0b95\u0bcd\u0b95\u0baa\u0bcd\u0baa\u0b9f\u0bcd\u0b9f\u0ba4\u0bc1",
            qrUsedElsewhere = "\u0b87\u0ba8\u0bcd\u0ba4 QR \u0b95\u0bc1\u0bb1\u0bbf\u0baf\u0bc0\u0b9f\u0bc1 \u0bb5\u0bc7\u0bb1\u0bc1 \u0b87\u0b9f\u0ba4\u0bcd\u0ba4\u0bbf\u0bb2\u0bcd \u0baa\u0baf\u0ba9\u0bcd\u0baa\u0b9f\u0bc1\u0ba4\u0bcd\u0ba4\u0baa\u0bcd\u0baa\u0b9f\u0bcd\u0b9f\u0ba4\u0bc1",
        )
        "zh" -> DesktopLoginCopy(
            brand = "Flore Chat", tagline = "\u4f60\u7684\u591a\u8bed\u8a00\u804a\u5929\u4f34\u4fa3",
            googleSignIn = "\u4f7f\u7528 Google \u767b\u5f55", waitingForBrowser = "\u6b63\u5728\u7b49\u5f85\u6d4f\u89c8\u5668\u2026",
            reopenBrowser = "\u91cd\u65b0\u6253\u5f00\u6d4f\u89c8\u5668", cancelReturn = "\u53d6\u6d88",
            browserTimeoutHint = "\u7b49\u4e86\u8f83\u4e45\u3002\u53ef\u4ee5\u91cd\u65b0\u6253\u5f00\u6d4f\u89c8\u5668\uff0c\u6216\u53d6\u6d88\u8fd4\u56de\u3002",
            loginProblem = "\u767b\u5f55\u9047\u5230\u95ee\u9898\uff0c\u8bf7\u91cd\u8bd5", retry = "\u91cd\u8bd5",
            floreId = "Flore ID", email = "\u90ae\u7bb1", password = "\u5bc6\u7801", logIn = "\u767b\u5f55",
            sendLoginCode = "\u53d1\u9001\u767b\u5f55\u9a8c\u8bc1\u7801", otpCode = "6 \u4f4d\u9a8c\u8bc1\u7801",
            logInWithEmailCode = "\u7528\u90ae\u7bb1\u9a8c\u8bc1\u7801\u767b\u5f55", wrongCredentials = "Flore ID \u6216\u5bc6\u7801\u4e0d\u6b63\u786e",
            baseUrl = "Base URL", apiKey = "API key", load = "Load",
            restoringSession = "\u6b63\u5728\u6062\u590d\u4f1a\u8bdd\u2026", qrLoading = "\u6b63\u5728\u83b7\u53d6\u4e8c\u7ef4\u7801\u2026",
            scanPrompt = "\u8bf7\u7528\u624b\u673a Flore Chat \u626b\u7801\u767b\u5f55", qrExpired = "\u4e8c\u7ef4\u7801\u5df2\u8fc7\u671f",
            qrRefresh = "\u5237\u65b0\u4e8c\u7ef4\u7801", qrDenied = "\u5df2\u5728\u624b\u673a\u4e0a\u62d2\u7edd\u767b\u5f55",
            qrUsedElsewhere = "\u6b64\u4e8c\u7ef4\u7801\u5df2\u5728\u522b\u5904\u4f7f\u7528",
        )
        else -> DesktopLoginCopy(
            brand = "Flore Chat", tagline = "Your multilingual chat companion",
            googleSignIn = "Sign in with Google", waitingForBrowser = "Waiting for browser\u2026",
            reopenBrowser = "Reopen browser", cancelReturn = "Cancel",
            browserTimeoutHint = "Still waiting. You can reopen the browser or cancel.",
            loginProblem = "Sign-in ran into a problem. Please try again.", retry = "Try again",
            floreId = "Flore ID", email = "Email", password = "Password", logIn = "Log in",
            sendLoginCode = "Send login code", otpCode = "6-digit code",
            logInWithEmailCode = "Log in with email code", wrongCredentials = "Flore ID or password is incorrect",
            baseUrl = "Base URL", apiKey = "API key", load = "Load",
            restoringSession = "Restoring session\u2026", qrLoading = "Loading sign-in QR code\u2026",
            scanPrompt = "Scan with the Flore Chat app on your phone to sign in",
            qrExpired = "QR code expired", qrRefresh = "Refresh QR code",
            qrDenied = "Sign-in was rejected on your phone",
            qrUsedElsewhere = "This QR code was used elsewhere",
        )
    }
