package com.belneto.whatsappcompanion

import org.json.JSONObject

/**
 * Completeness metadata on a chats listing response: did it give the whole scope, and if not,
 * why is it partial?
 */
data class ChatsCompleteness(
    /** True when the listing covers the whole scope. */
    val complete: Boolean,
    /** Reason the listing is partial (`paged`, `fetch_truncated`, `dedupe_overflow`, `filtered`, …); null when blank or absent. */
    val reason: String?,
    val scope: ChatsScope,
) {
    /**
     * True only when [complete] is false for a reason outside [SCOPE_STATEMENTS], i.e. rows
     * backing this listing were cut.
     *
     * Unknown reasons fall on this side: only [SCOPE_STATEMENTS] is exonerated.
     */
    val meansRowsWereCut: Boolean
        get() = !complete && reason !in SCOPE_STATEMENTS

    companion object {
        // Kept as constants (not an enum) so a reason this build has never seen can still be
        // carried and acted on.
        const val REASON_PAGED = "paged"
        /**
         * These two are outside SCOPE_STATEMENTS, so they set meansRowsWereCut whenever complete
         * is false.
         */
        const val REASON_FETCH_TRUNCATED = "fetch_truncated"
        const val REASON_DEDUPE_OVERFLOW = "dedupe_overflow"
        const val REASON_FILTERED = "filtered"
        const val REASON_UNAUTHORIZED_CATEGORY = "unauthorized_category"
        const val REASON_UNAUTHENTICATED = "unauthenticated"

        /**
         * The reasons that describe WHICH chats the endpoint answers for and nothing about rows
         * being lost.
         */
        private val SCOPE_STATEMENTS: Set<String> = setOf(
            REASON_PAGED,
            REASON_FILTERED,
            REASON_UNAUTHORIZED_CATEGORY,
            REASON_UNAUTHENTICATED,
        )

        fun fromJson(json: JSONObject?): ChatsCompleteness? {
            // No metadata gives null rather than a default, so saysRowsWereCut and saysWholeScope
            // both answer false.
            if (json == null) return null
            // A missing "complete" reads as false and a blank reason as null; null is not in
            // SCOPE_STATEMENTS, so {} gives meansRowsWereCut = true.
            return ChatsCompleteness(
                complete = json.optBoolean("complete", false),
                reason = json.optString("reason", "").ifBlank { null },
                scope = ChatsScope.fromJson(json.optJSONObject("scope")),
            )
        }
    }
}
