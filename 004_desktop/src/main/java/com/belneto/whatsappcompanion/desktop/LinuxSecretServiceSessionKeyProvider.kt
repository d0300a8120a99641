/*
 * Keeps the session key in the Linux Secret Service by running secret-tool with fixed attributes,
 * storing it Base64-encoded through stdin and reading it back from the command's output.
 */
package com.belneto.whatsappcompanion.desktop

import java.util.Base64

object LinuxSecretServiceSessionKeyProvider : SessionEncryptionKeyProvider {
    override fun loadKey(): ByteArray? {
        val result = runSecretTool(
            "lookup",
            "application", "com.florechat.desktop",
            "purpose", "session-encryption-v1"
        )
        // Any non-zero exit, including when no item matches, is treated as no stored key.
        if (result.exitCode != 0) return null
        return decodeStoredKey(String(result.output, Charsets.UTF_8).trim())
    }

    override fun storeKey(key: ByteArray) {
        check(key.size == SESSION_KEY_BYTES)
        val encoded = Base64.getEncoder().encode(key)
        try {
            val result = runSecretTool(
                "store",
                "--label=Flore Chat desktop session encryption key",
                "application", "com.florechat.desktop",
                "purpose", "session-encryption-v1",
                stdin = encoded
            )
            check(result.exitCode == 0) { "Secret Service refused the session encryption key" }
        } finally {
            encoded.fill(0)
        }
    }

    private fun runSecretTool(vararg arguments: String, stdin: ByteArray? = null): SecretToolResult {
        val process = ProcessBuilder(listOf("secret-tool") + arguments)
            .redirectErrorStream(true)
            .start()
        // Closing stdin here signals end of input, so secret-tool can finish before its output is
        // read.
        process.outputStream.use { input -> if (stdin != null) input.write(stdin) }
        // Output, with stderr merged in, is read fully before waitFor so the process cannot block
        // on a full pipe.
        val output = process.inputStream.use { it.readBytes() }
        return SecretToolResult(process.waitFor(), output)
    }

    private data class SecretToolResult(val exitCode: Int, val output: ByteArray)
}
