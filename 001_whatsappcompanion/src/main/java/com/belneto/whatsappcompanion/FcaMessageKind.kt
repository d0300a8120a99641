package com.belneto.whatsappcompanion

/**
 * Normalized message kind, written into the `kind` wire field as its [wireName]. There is **no**
 * `REACTION` case: a reaction folds onto its target message via [FcaMessage.reactions], never its own
 * record.
 */
enum class FcaMessageKind(val wireName: String) {
    /**
     * These strings are on-disk values; renaming one makes existing queue lines decode as UNKNOWN.
     */
    TEXT("text"),
    IMAGE("image"),
    VOICE("voice"),
    VIDEO("video"),
    DOCUMENT("document"),
    STICKER("sticker"),
    /** A system event. */
    SYSTEM("system"),
    /** A call event. */
    CALL("call"),
    /**
     * A discriminant this enum does not define, produced when parsing a line. [wireName] is empty because
     * the real value is preserved verbatim on [FcaMessage.rawKind], which [FcaMessage.toJson] writes — so
     * serializing round-trips the original kind.
     */
    UNKNOWN(""),
    ;

    companion object {
        /**
         * Resolve a wire `kind` to its [FcaMessageKind], or [UNKNOWN] for anything unrecognised — the value
         * itself lives untouched in [FcaMessage.rawKind]. Total on purpose: an unknown discriminant must not
         * fail parsing.
         */
        fun fromWire(value: String): FcaMessageKind =
            entries.firstOrNull { it.wireName == value && it != UNKNOWN } ?: UNKNOWN
    }
}
