package com.belneto.whatsappcompanion.desktop

import java.io.File

/**
 * The backend address typed on the sign-in screen, kept across runs in
 * `<user.home>/.florechat/backend-url`. Sign-in calls go to this address too.
 */
object BackendUrlStore {
    private val file: File
        get() = File(System.getProperty("user.home"), ".florechat/backend-url")

    /** The saved address, or [default] when none was saved. */
    fun load(default: String): String =
        file.takeIf { it.isFile }?.readText()?.trim()?.takeIf { it.isNotEmpty() } ?: default

    fun save(url: String) {
        file.parentFile.mkdirs()
        file.writeText(url.trim())
    }
}

/**
 * The API key typed on the sign-in screen, kept across runs in `<user.home>/.florechat/api-key`
 * (a signed-in session is kept by [DesktopSessionStore] instead).
 */
object TokenStore {
    private val file: File
        get() = File(System.getProperty("user.home"), ".florechat/api-key")

    fun load(): String? = file.takeIf { it.isFile }?.readText()?.trim()?.takeIf { it.isNotEmpty() }

    fun save(token: String) {
        file.parentFile.mkdirs()
        file.writeText(token.trim())
    }
}

/** Build-time settings. */
object BuildConfig {
    /** The backend used until another address is saved: the stand-in's default local address. */
    const val BASE_URL: String = "http://127.0.0.1:8787"
}
