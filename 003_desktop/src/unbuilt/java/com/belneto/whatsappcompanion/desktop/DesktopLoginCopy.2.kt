package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.resolveUiLanguageCode

/**
 * Localized strings shown on the desktop login screen.
 */
internal data class DesktopLoginCopy(
    val loginTitle: String, val loginSubtitle: String, val webTitle: String,
    val webWaiting: String, val webReopen: String, val webCancel: String,
    val webTimeout: String, val webFailure: String, val retry: String,
    val floreId: String, val email: String, val password: String,
    val login: String, val sendCode: String, val codePlaceholder: String,
    val codeHint: String, val invalidCredentials: String,
    val baseUrlLabel: String, val apiKeyLabel: String, val load: String,
    val restoringSession: String, val qrLoading: String, val qrInstruction: String,
    val qrExpired: String, val qrReload: String,
    val deviceRemoved: String, val qrAlreadyUsed: String,
)

/**
 * Returns the login copy for the resolved UI language. Only ms, ta and zh have
 * translations; every other language falls back to English. Brand and
 * developer-facing labels stay in English.
 */
internal fun desktopLoginCopy(uiLanguage: String): DesktopLoginCopy =
    when (resolveUiLanguageCode(uiLanguage)) {
        "ms" -> DesktopLoginCopy(
            loginTitle = "Flore Chat", loginSubtitle = "Rakan sembang berbilang bahasa anda",
            webTitle = "Log masuk dengan Google", webWaiting = "Menunggu pelayar\u2026",
            webReopen = "Buka semula pelayar", webCancel = "Batal",
            webTimeout = "Masih menunggu. Anda boleh buka semula pelayar atau batal.",
            webFailure = "Log masuk menghadapi masalah. Sila cuba lagi.", retry = "Cuba lagi",
            floreId = "Flore ID", email = "E-mel", password = "Kata laluan", login = "Log masuk",
            sendCode = "Hantar kod log masuk", codePlaceholder = "Kod 6 digit",
            codeHint = "Log masuk dengan kod e-mel", invalidCredentials = "Flore ID atau kata laluan tidak betul",
            baseUrlLabel = "Base URL", apiKeyLabel = "API key", load = "Load",
            restoringSession = "Memulihkan sesi\u2026", qrLoading = "Memuatkan kod QR\u2026",
            qrInstruction = "Imbas dengan aplikasi Flore Chat pada telefon anda untuk log masuk",
            qrExpired = "Kod QR telah tamat tempoh", qrReload = "Muat semula kod QR",
            deviceRemoved = "Log masuk ditolak pada telefon anda",
            qrAlreadyUsed = "Kod QR ini digunakan di tempat lain",
        )
        "ta" -> DesktopLoginCopy(
            loginTitle = "Flore Chat",
            loginSubtitle = "\u0b89\u0b99\u0bcd\u0b95\u0bb3\u0bcd \u0baa\u0bb2\u0bae\u0bca\u0bb4\u0bbf \u0b85\u0bb0\u0b9f\u0bcd\u0b9f\u0bc8 \u0ba4\u0bcb\u0bb4\u0bbf",
            webTitle = "Google \u0bae\u0bc2\u0bb2\u0bae\u0bcd \u0b89\u0bb3\u0bcd\u0ba8\u0bc1\u0bb4\u0bc8",
            webWaiting = "\u0b89\u0bb2\u0bbe\u0bb5\u0bbf\u0baf\u0bbe\u0bb3\u0bc8 \u0b95\u0bbe\u0ba4\u0bcd\u0ba4\u0bbf\u0bb0\u0bc1\u0b95\u0bcd\u0b95\u0bbf\u0bb1\u0bcb\u0bae\u2026",
            webReopen = "\u0b89\u0bb2\u0bbe\u0bb5\u0bbf\u0baf\u0bbe\u0bb3\u0bc8 \u0bae\u0bc0\u0ba3\u0bcd\u0b9f\u0bc1\u0bae\u0bcd \u0ba4\u0bbf\u0bb1\u0b95\u0bcd\u0b95\u0bb5\u0bc1\u0bae\u0bcd",
            webCancel = "\u0bb0\u0ba4\u0bcd\u0ba4\u0bc1",
            webTimeout = "\u0b87\u0ba9\u0bcd\u0ba9\u0bc1\u0bae\u0bcd \u0b95\u0bbe\u0ba4\u0bcd\u0ba4\u0bbf\u0b95\u0bcd\u0b95\u0bbf\u0bb1\u0bcb\u0bae\u0bcd. \u0b89\u0bb2\u0bbe\u0bb5\u0bbf\u0baf\u0bbe\u0bb3\u0bc8 \u0bae\u0bc0\u0ba3\u0bcd\u0b9f\u0bc1\u0bae\u0bcd \u0ba4\u0bbf\u0bb1\u0b95\u0bcd\u0b95\u0bb5\u0bc1\u0bae\u0bcd \u0b85\u0bb2\u0bcd\u0bb2\u0ba4\u0bc1 \u0bb0\u0ba4\u0bcd\u0ba4\u0bc1 \u0b9a\u0bc6\u0baf\u0bcd\u0baf\u0bb5\u0bc1\u0bae\u0bcd.",
            webFailure = "\u0b89\u0bb3\u0bcd\u0ba8\u0bc1\u0bb4\u0bc8\u0baf\u0bbf\u0bb2\u0bcd \u0b9a\u0bbf\u0b95\u0bcd\u0b95\u0bb2\u0bcd. \u0bae\u0bc0\u0ba3\u0bcd\u0b9f\u0bc1\u0bae\u0bcd \u0bae\u0bc1\u0baf\u0bb1\u0bcd\u0b9a\u0bbf",
            retry = "\u0bae\u0bc0\u0ba3\u0bcd\u0b9f\u0bc1\u0bae\u0bcd \u0bae\u0bc1\u0baf\u0bb1\u0bcd\u0b9a\u0bbf",
            floreId = "Flore ID", email = "\u0bae\u0bbf\u0ba9\u0bcd\u0ba9\u0b9e\u0bcd\u0b9a\u0bb2\u0bcd",
            password = "\u0b95\u0b9f\u0bb5\u0bc1\u0b9a\u0bcd\u0b9a\u0bca\u0bb2\u0bcd",
            login = "\u0b89\u0bb3\u0bcd\u0ba8\u0bc1\u0bb4\u0bc8",
            sendCode = "\u0b89\u0bb3\u0bcd\u0ba8\u0bc1\u0bb4\u0bc8 \u0b95\u0bc1\u0bb1\u0bbf\u0baf\u0bc0\u0b9f\u0bcd\u0b9f\u0bc8 \u0b85\u0ba9\u0bc1\u0baa\u0bcd\u0baa\u0bc1\u0b95",
            codePlaceholder = "6 \u0b87\u0bb2\u0b95\u0bcd\u0b95\u0ba4\u0bcd \u0b95\u0bc1\u0bb1\u0bbf",
            codeHint = "\u0bae\u0bbf\u0ba9\u0bcd\u0ba9\u0b9e\u0bcd\u0b9a\u0bb2\u0bcd \u0b95\u0bc1\u0bb1\u0bbf\u0baf\u0bc1\u0b9f\u0ba9\u0bcd \u0b89\u0bb3\u0bcd\u0ba8\u0bc1\u0bb4\u0bc8",
            invalidCredentials = "Flore ID \u0b85\u0bb2\u0bcd\u0bb2\u0ba4\u0bc1 \u0b95\u0b9f\u0bb5\u0bc1\u0b9a\u0bcd\u0b9a\u0bca\u0bb2\u0bcd \u0ba4\u0bb5\u0bb1\u0bbe\u0ba9\u0ba4\u0bc1",
            baseUrlLabel = "Base URL", apiKeyLabel = "API key", load = "Load",
            restoringSession = "\u0b85\u0bae\u0bb0\u0bcd\u0bb5\u0bc8 \u0bae\u0bc0\u0b9f\u0bcd\u0b9f\u0bc6\u0b9f\u0bc1\u0b95\u0bcd\u0b95\u0bbf\u0bb1\u0ba4\u0bc1\u2026",
            qrLoading = "QR \u0b95\u0bc1\u0bb1\u0bbf\u0baf\u0bc0\u0b9f\u0bc1 \u0b8f\u0bb1\u0bcd\u0bb1\u0baa\u0bcd\u0baa\u0b9f\u0bc1\u0b95\u0bbf\u0bb1\u0ba4\u0bc1\u2026",
            qrInstruction = "\u0b89\u0bb3\u0bcd\u0ba8\u0bc1\u0bb4\u0bc8\u0baf \u0b89\u0b99\u0bcd\u0b95\u0bb3\u0bcd \u0bae\u0bca\u0baa\u0bc8\u0bb2\u0bbf\u0bb2\u0bcd \u0b89\u0bb3\u0bcd\u0bb3 Flore Chat \u0b9a\u0bc6\u0baf\u0bb2\u0bbf\u0baf\u0bbe\u0bb2\u0bcd \u0bb8\u0bcd\u0b95\u0bc7\u0ba9\u0bcd \u0b9a\u0bc6\u0baf\u0bcd\u0baf\u0bb5\u0bc1\u0bae\u0bcd",
            qrExpired = "QR \u0b95\u0bc1\u0bb1\u0bbf\u0baf\u0bc0\u0b9f\u0bcd\u0b9f\u0bbf\u0ba9\u0bcd \u0b95\u0bbe\u0bb2\u0bbe\u0bb5\u0ba4\u0bbf \u0bae\u0bc1\u0b9f\u0bbf\u0ba8\u0bcd\u0ba4\u0ba4\u0bc1",
            qrReload = "QR \u0b95\u0bc1\u0bb1\u0bbf\u0baf\u0bc0\u0b9f\u0bcd\u0b9f\u0bc8\u0baa\u0bcd \u0baa\u0bc1\u0ba4\u0bc1\u0baa\u0bcd\u0baa\u0bbf\u0b95\u0bcd\u0b95\u0bb5\u0bc1\u0bae\u0bcd",
            deviceRemoved = "\u0b89\u0b99\u0bcd\u0b95\u0bb3\u0bcd \u0bae\u0bca\u0baa\u0bc8\u0bb2\u0bbf\u0bb2\u0bcd \u0b89\u0bb3\u0bcd\u0ba8\u0bc1\u0bb4\u0bc8\u0bb5\u0bc1 \u0ba8\u0bbf\u0bb0\u0bbe\u0b95\u0bb0\u0bbf\u0b95\u0bcd\u0b95\u0baa\u0bcd\u0baa\u0b9f\u0bcd\u0b9f\u0ba4\u0bc1",
            qrAlreadyUsed = "\u0b87\u0ba8\u0bcd\u0ba4 QR \u0b95\u0bc1\u0bb1\u0bbf\u0baf\u0bc0\u0b9f\u0bc1 \u0bb5\u0bc7\u0bb1\u0bc1 \u0b87\u0b9f\u0ba4\u0bcd\u0ba4\u0bbf\u0bb2\u0bcd \u0baa\u0baf\u0ba9\u0bcd\u0baa\u0b9f\u0bc1\u0ba4\u0bcd\u0ba4\u0baa\u0bcd\u0baa\u0b9f\u0bcd\u0b9f\u0ba4\u0bc1",
        )
        "zh" -> DesktopLoginCopy(
            loginTitle = "Flore Chat", loginSubtitle = "\u4f60\u7684\u591a\u8bed\u8a00\u804a\u5929\u4f34\u4fa3",
            webTitle = "\u4f7f\u7528 Google \u767b\u5f55", webWaiting = "\u6b63\u5728\u7b49\u5f85\u6d4f\u89c8\u5668\u2026",
            webReopen = "\u91cd\u65b0\u6253\u5f00\u6d4f\u89c8\u5668", webCancel = "\u53d6\u6d88",
            webTimeout = "\u7b49\u4e86\u8f83\u4e45\u3002\u53ef\u4ee5\u91cd\u65b0\u6253\u5f00\u6d4f\u89c8\u5668\uff0c\u6216\u53d6\u6d88\u8fd4\u56de\u3002",
            webFailure = "\u767b\u5f55\u9047\u5230\u95ee\u9898\uff0c\u8bf7\u91cd\u8bd5", retry = "\u91cd\u8bd5",
            floreId = "Flore ID", email = "\u90ae\u7bb1", password = "\u5bc6\u7801", login = "\u767b\u5f55",
            sendCode = "\u53d1\u9001\u767b\u5f55\u9a8c\u8bc1\u7801", codePlaceholder = "6 \u4f4d\u9a8c\u8bc1\u7801",
            codeHint = "\u7528\u90ae\u7bb1\u9a8c\u8bc1\u7801\u767b\u5f55", invalidCredentials = "Flore ID \u6216\u5bc6\u7801\u4e0d\u6b63\u786e",
            baseUrlLabel = "Base URL", apiKeyLabel = "API key", load = "Load",
            restoringSession = "\u6b63\u5728\u6062\u590d\u4f1a\u8bdd\u2026", qrLoading = "\u6b63\u5728\u83b7\u53d6\u4e8c\u7ef4\u7801\u2026",
            qrInstruction = "\u8bf7\u7528\u624b\u673a Flore Chat \u626b\u7801\u767b\u5f55", qrExpired = "\u4e8c\u7ef4\u7801\u5df2\u8fc7\u671f",
            qrReload = "\u5237\u65b0\u4e8c\u7ef4\u7801", deviceRemoved = "\u5df2\u5728\u624b\u673a\u4e0a\u62d2\u7edd\u767b\u5f55",
            qrAlreadyUsed = "\u6b64\u4e8c\u7ef4\u7801\u5df2\u5728\u522b\u5904\u4f7f\u7528",
        )
        else -> DesktopLoginCopy(
            loginTitle = "Flore Chat", loginSubtitle = "Your multilingual chat companion",
            webTitle = "Sign in with Google", webWaiting = "Waiting for browser\u2026",
            webReopen = "Reopen browser", webCancel = "Cancel",
            webTimeout = "Still waiting. You can reopen the browser or cancel.",
            webFailure = "Sign-in ran into a problem. Please try again.", retry = "Try again",
            floreId = "Flore ID", email = "Email", password = "Password", login = "Log in",
            sendCode = "Send login code", codePlaceholder = "6-digit code",
            codeHint = "Log in with email code", invalidCredentials = "Flore ID or password is incorrect",
            baseUrlLabel = "Base URL", apiKeyLabel = "API key", load = "Load",
            restoringSession = "Restoring session\u2026", qrLoading = "Loading sign-in QR code\u2026",
            qrInstruction = "Scan with the Flore Chat app on your phone to sign in",
            qrExpired = "QR code expired", qrReload = "Refresh QR code",
            deviceRemoved = "Sign-in was rejected on your phone",
            qrAlreadyUsed = "This QR code was used elsewhere",
        )
    }
