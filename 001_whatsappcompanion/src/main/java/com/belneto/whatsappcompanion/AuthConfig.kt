package com.belneto.whatsappcompanion

/**
 * Where the backend is and the bearer key of the signed-in user. Compared by value.
 */
data class AuthConfig(
    val baseUrl: String,
    val apiKey: String,
) {
    /** True when both the backend address and the key are set. */
    val hasCredentials: Boolean get() = baseUrl.isNotBlank() && apiKey.isNotBlank()
}
