/*
 * Reads one category from its JSON object, with a fallback for each absent field.
 */
package com.belneto.whatsappcompanion

import org.json.JSONObject

/** One chat category from `GET /v1/categories`. */
data class CategorySummary(
    val id: String,
    val name: String,
    val sortOrder: Int,
) {
    companion object {
        /**
         * An absent id or name becomes an empty string, and an absent sort_order becomes 0.
         */
        fun fromJson(json: JSONObject): CategorySummary = CategorySummary(
            id = json.optString("id"),
            name = json.optString("name"),
            sortOrder = json.optInt("sort_order", 0),
        )
    }
}
