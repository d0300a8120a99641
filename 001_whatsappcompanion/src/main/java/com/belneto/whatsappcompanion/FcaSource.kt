package com.belneto.whatsappcompanion

/**
 * The platform an export was pulled from, with the name it carries on the wire.
 */
enum class FcaSource(val wireName: String) {
    /**
     * fromWire matches these strings exactly; renaming one makes previously written values read
     * back as UNKNOWN.
     */
    WHATSAPP("whatsapp"),

    TELEGRAM("telegram"),

    WECHAT("wechat"),

    FLORE("flore"),

    /**
     * Fallback for a `source` value the reader does not recognise. Never matched by [fromWire]
     * through its empty wire name.
     */
    UNKNOWN("");

    /**
     * Matching is exact and case-sensitive, so "WhatsApp" or " whatsapp" parses as UNKNOWN.
     */
    companion object {
        /**
         * Parses a wire `source` string back to a known [FcaSource].
         *
         * An unrecognised value maps to [UNKNOWN], never to [WHATSAPP] by default.
         *
         * @param value the raw `source` string.
         * @return the matching [FcaSource], or [UNKNOWN] for anything unrecognised.
         */
        fun fromWire(value: String): FcaSource =
            entries.firstOrNull { it.wireName == value && it != UNKNOWN } ?: UNKNOWN
    }
}
