/*
 * Parses tone settings from a JSON object into a default tone and a tone list, falling back to
 * built-in values whenever fields are missing or blank.
 */
package com.belneto.whatsappcompanion

import org.json.JSONObject

/**
 * Tone options, parsed from JSON with a built-in fallback when none are given.
 */
data class ChatToneConfig(
    val defaultTone: String,
    val availableTones: List<String>,
) {
    companion object {
        private val FALLBACK = ChatToneConfig(
            defaultTone = "polite",
            availableTones = listOf("friendly", "formal", "polite", "concise", "casual"),
        )

        fun getFALLBACK(): ChatToneConfig = FALLBACK

        fun fromJson(json: JSONObject): ChatToneConfig {
            val tonesArr = json.optJSONArray("availableTones")
            // Blank entries are dropped, so ["", " "] yields an empty list, which the constructor
            // call then replaces with the fallback tones.
            val tones = if (tonesArr != null) {
                (0 until tonesArr.length()).mapNotNull { i -> tonesArr.optString(i, "").takeIf { it.isNotBlank() } }
            } else {
                FALLBACK.availableTones
            }
            // A missing or blank defaultTone becomes "polite".
            return ChatToneConfig(
                defaultTone = json.optString("defaultTone", "polite").ifBlank { "polite" },
                availableTones = tones.ifEmpty { FALLBACK.availableTones },
            )
        }
    }
}
