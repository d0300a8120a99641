package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.AuthConfig
import java.io.File

/**
 * Persists one desktop session (server URL, API key, email) as a single
 * JSON file at `<user.home>/.florechat/desktop-session.json`.
 *
 * Format version 2:
 *   { "v": 2, "enc": "<scheme>", "payload": "<base64>" }
 * where <scheme> is one of:
 *   - "dpapi"            — Windows DPAPI (payload = base64 of DPAPI blob)
 *   - "keyring-aes-gcm"  — AES-GCM data, key supplied by the OS keyring
 *   - "none"             — plaintext payload (migration only, rewritten
 *                          protected when it is loaded)
 *
 * The actual load/save/migrate logic lives in [DesktopSessionStoreBackend].
 */
object DesktopSessionStore {

    private val isWindows = (System.getProperty("os.name") ?: "").startsWith("Windows", true)

    private val file: File
        get() = File(System.getProperty("user.home"), ".florechat/desktop-session.json")

    /**
     * Chooses the protector from os.name. Any platform other than Windows, Mac or Linux throws,
     * and save, load and clear turn that into a log line or null.
     */
    private fun platformProtector(): SessionDataProtector {
        val os = System.getProperty("os.name") ?: ""
        return when {
            isWindows -> WindowsDpapiSessionDataProtector
            os.startsWith("Mac", ignoreCase = true) ->
                KeyringAesGcmSessionDataProtector(MacOsKeychainSessionKeyProvider)
            os.startsWith("Linux", ignoreCase = true) ->
                KeyringAesGcmSessionDataProtector(LinuxSecretServiceSessionKeyProvider)
            else -> throw IllegalStateException(
                "Unsupported desktop session protection platform: $os",
            )
        }
    }

    /**
     * A new backend and protector are built on every call, so nothing is held between calls.
     */
    private fun backend(): DesktopSessionStoreBackend =
        DesktopSessionStoreBackend(file, isWindows, platformProtector())

    /**
     * Failures are logged by exception class name only, so session contents never reach stdout. No
     * plaintext fallback is written.
     */
    fun save(config: AuthConfig, email: String?) {
        try {
            backend().save(config, email)
        } catch (t: Throwable) {
            println("[session-store] secure save unavailable (${t.javaClass.simpleName}); plaintext was not written")
        }
    }

    /**
     * Any failure, including an unsupported platform, reads as no saved session.
     */
    fun load(): SavedSession? {
        return try {
            backend().load()
        } catch (t: Throwable) {
            null
        }
    }

    fun clear() {
        try {
            backend().clear()
        } catch (t: Throwable) {
            println("[session-store] failed to delete session file (${t.javaClass.simpleName})")
        }
    }
}
