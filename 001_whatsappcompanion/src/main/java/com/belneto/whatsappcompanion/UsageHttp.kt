/*
 * Fetches the usage summary over HTTP and maps quota payment error codes to metric keys.
 */
package com.belneto.whatsappcompanion

/**
 * Fails before any request when credentials are missing.
 */
fun fetchUsage(config: AuthConfig): UsageSummary {
    if (!config.hasCredentials) throw IllegalStateException("Not signed in")
    val body = SharedHttp.getJson(config, "/v1/usage")
    return UsageSummary.fromJson(body)
}

/**
 * Returns null for any code not listed.
 */
fun exhaustedMetricOf(error: PaymentRequiredException): String? = when (error.code) {
    "transcription_quota_exceeded" -> "tts"
    "tts_quota_exceeded" -> "tts"
    "translation_quota_exceeded" -> "translation"
    "interpreter_quota_exceeded" -> "interpreter"
    "assistant_quota_exceeded" -> "assistant"
    else -> null
}
