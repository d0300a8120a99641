/*
 * Loads, saves and clears the session file. Loading reads the JSON envelope, checks that its
 * version and scheme fit the current platform, unprotects the Base64 payload and parses it. An
 * unversioned legacy file or a "none" payload is parsed and then rewritten through writeSession,
 * and the file is deleted if that rewrite fails. writeSession serializes the fields, protects them
 * with the injected protector, wraps them in a version envelope, writes the file and then calls
 * permissionWriter. Failures are caught and turned into null, false or a log line rather than
 * thrown.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.AuthConfig
import org.json.JSONObject
import java.io.File
import java.util.Base64

/**
 * permissionWriter defaults to restrictSessionFilePermissions and can be swapped for any function
 * with the same (file, windows) signature.
 */
class DesktopSessionStoreBackend(
    private val file: File,
    private val windows: Boolean,
    private val protector: SessionDataProtector,
    private val permissionWriter: (File, Boolean) -> Unit = ::restrictSessionFilePermissions,
) {
    fun save(config: AuthConfig, email: String?) {
        writeSession(config, email)
    }

    /**
     * Any exception from file reading, JSON parsing, Base64 decoding or unprotect becomes null, so
     * a corrupt file reads as "no session" and is left on disk.
     */
    fun load(): SavedSession? {
        return try {
            loadInternal()
        } catch (t: Throwable) {
            null
        }
    }

    fun clear() {
        deleteSessionFile("failed to delete session file")
    }

    private fun loadInternal(): SavedSession? {
        if (!file.exists()) return null
        val root = JSONObject(file.readText(Charsets.UTF_8))
        // A root object without "v" is taken as the legacy layout, whose fields sit unwrapped at
        // the top level.
        if (!root.has("v")) return migrateLegacySession(root)
        // Any other version, including a missing or non-numeric one, which optInt turns into -1,
        // returns null without touching the file.
        if (root.optInt("v", -1) != FORMAT_VERSION) return null

        val encoding = root.optString("enc")
        val payload = root.optString("payload").ifBlank { return null }
        val encrypted = Base64.getDecoder().decode(payload)
        val plaintext = when (encoding) {
            "dpapi" -> {
                // The scheme must match the platform, so a "dpapi" file read on a non-Windows
                // machine yields null instead of a decrypt attempt.
                if (!windows) return null
                protector.unprotect(encrypted)
            }
            "keyring-aes-gcm" -> {
                if (windows) return null
                protector.unprotect(encrypted)
            }
            "none" -> encrypted
            else -> return null
        }
        val session = parseSession(JSONObject(plaintext.toString(Charsets.UTF_8))) ?: return null
        // A "none" payload is returned only after it has been rewritten protected. If that rewrite
        // fails, the plaintext file is deleted so it does not stay on disk.
        if (encoding == "none") {
            val migrated = writeSession(session.config, session.email)
            if (!migrated) {
                deleteSessionFile("failed to remove unprotected session after migration failure")
                return null
            }
        }
        return session
    }

    private fun migrateLegacySession(legacy: JSONObject): SavedSession? {
        val session = parseSession(legacy) ?: return null
        val migrated = writeSession(session.config, session.email)
        if (!migrated) {
            deleteSessionFile("failed to remove legacy plaintext session after migration failure")
            return null
        }
        return session
    }

    private fun writeSession(config: AuthConfig, email: String?): Boolean {
        return try {
            val plaintext = JSONObject()
                .put("base_url", config.baseUrl)
                .put("api_key", config.apiKey)
                .put("email", email ?: JSONObject.NULL)
                .toString()
                .toByteArray(Charsets.UTF_8)
            // The scheme label comes from the windows flag alone, so it must agree with the
            // protector passed in.
            val (scheme, encrypted) = when {
                windows -> "dpapi" to protector.protect(plaintext)
                else -> "keyring-aes-gcm" to protector.protect(plaintext)
            }
            val envelope = JSONObject()
                .put("v", FORMAT_VERSION)
                .put("enc", scheme)
                .put("payload", Base64.getEncoder().encodeToString(encrypted))
            file.parentFile?.let {
                // isDirectory is checked again after mkdirs fails, because the directory may have
                // been created in between.
                if (!it.isDirectory && !it.mkdirs() && !it.isDirectory) {
                    throw IllegalStateException("Failed to create session directory")
                }
            }
            file.writeText(envelope.toString(), Charsets.UTF_8)
            // A failure to restrict permissions is only logged, and writeSession still returns
            // true.
            applyPermissions()
            true
        } catch (t: Throwable) {
            println("[session-store] secure save failed (${t.javaClass.simpleName}); plaintext was not written")
            false
        }
    }

    private fun applyPermissions() {
        try {
            permissionWriter(file, windows)
        } catch (t: Throwable) {
            println("[session-store] failed to restrict session file permissions (${t.javaClass.simpleName})")
        }
    }

    private fun deleteSessionFile(failureMessage: String) {
        try {
            // delete returning false is reported only if the file still exists, so deleting an
            // absent file is silent.
            if (!file.delete() && file.exists()) {
                println("[session-store] $failureMessage")
            }
        } catch (t: Throwable) {
            println("[session-store] $failureMessage (${t.javaClass.simpleName})")
        }
    }

    private fun parseSession(json: JSONObject): SavedSession? {
        val baseUrl = json.optString("base_url").ifBlank { return null }
        val apiKey = json.optString("api_key").ifBlank { return null }
        // A missing key, a JSON null or a blank string all give a null email.
        val email = if (json.isNull("email")) null else json.optString("email").ifBlank { null }
        return SavedSession(AuthConfig(baseUrl = baseUrl, apiKey = apiKey), email)
    }
}
