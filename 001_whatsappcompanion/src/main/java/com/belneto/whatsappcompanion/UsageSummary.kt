/*
 * Turns a usage-summary JSON object into an immutable snapshot holding a plan tier, optional
 * period timestamps kept as raw strings, and four per-feature metrics, each built by
 * UsageMetric.fromJson from the nested object under its key.
 */
package com.belneto.whatsappcompanion

import org.json.JSONObject

data class UsageSummary(
    val tier: String,
    val periodStart: String?,
    val periodResetAt: String?,
    val translation: UsageMetric,
    val tts: UsageMetric,
    val interpreter: UsageMetric,
    val assistant: UsageMetric
) {
    companion object {
        const val METRIC_TRANSLATION = "translation"
        const val METRIC_TTS = "tts"
        const val METRIC_INTERPRETER = "interpreter"
        const val METRIC_ASSISTANT = "assistant"

        fun fromJson(json: JSONObject): UsageSummary {
            // A missing, empty or blank "tier" falls back to "free", while blank period fields
            // become null rather than empty strings.
            val tier = json.optString("tier", "").ifBlank { "free" }
            val periodStart = json.optString("period_start", "").ifBlank { null }
            val periodResetAt = json.optString("period_reset_at", "").ifBlank { null }
            // optJSONObject yields null when the key is absent or not an object, so
            // UsageMetric.fromJson is handed a nullable argument.
            val translation = UsageMetric.fromJson(json.optJSONObject(METRIC_TRANSLATION))
            val tts = UsageMetric.fromJson(json.optJSONObject(METRIC_TTS))
            val interpreter = UsageMetric.fromJson(json.optJSONObject(METRIC_INTERPRETER))
            val assistant = UsageMetric.fromJson(json.optJSONObject(METRIC_ASSISTANT))
            return UsageSummary(
                tier = tier,
                periodStart = periodStart,
                periodResetAt = periodResetAt,
                translation = translation,
                tts = tts,
                interpreter = interpreter,
                assistant = assistant
            )
        }
    }
}
