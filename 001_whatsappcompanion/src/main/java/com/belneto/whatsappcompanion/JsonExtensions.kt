/*
 * Helpers that strip a known JID-style suffix from an identifier and read optional fields from
 * org.json objects.
 */
package com.belneto.whatsappcompanion

import org.json.JSONObject

fun String.stripJidSuffix(): String {
    val value = trim()
    val suffixes = listOf("@s.whatsapp.net", "@g.us", "@broadcast", "@lid", "@newsletter")
    val match = suffixes.firstOrNull { value.endsWith(it, ignoreCase = true) } ?: return value
    return value.dropLast(match.length).trim()
}

/**
 * Gives null when the key is missing, JSON null, or only blank text.
 */
fun JSONObject.optionalString(name: String): String? =
    if (has(name) && !isNull(name)) optString(name).takeIf { it.isNotBlank() } else null

/**
 * A missing or JSON null key gives null, not optLong's default of 0.
 */
fun JSONObject.optionalLong(name: String): Long? =
    if (has(name) && !isNull(name)) optLong(name) else null

fun JSONObject.optionalInt(name: String): Int? =
    if (has(name) && !isNull(name)) optInt(name) else null

/** The same, for callers that pass the value as an argument. */
@JvmName("stripJidSuffixOf")
fun stripJidSuffix(value: String): String = value.stripJidSuffix()
@JvmName("optionalStringOf")
fun optionalString(json: JSONObject, name: String): String? = json.optionalString(name)
