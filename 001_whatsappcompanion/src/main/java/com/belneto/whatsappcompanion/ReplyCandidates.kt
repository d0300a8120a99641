/*
 * Turns a server JSON object into a set of reply suggestions, or into null when the result can't
 * be used. Candidates with blank text are dropped. Each candidate takes its id from replyId, then
 * id, and last from the top-level replyId.
 */
package com.belneto.whatsappcompanion

import org.json.JSONObject

data class ReplyCandidates(
    val replyId: String,
    val intent: String,
    val tone: String,
    val candidates: List<ReplyCandidate>,
) {
    companion object {
        fun fromJson(json: JSONObject): ReplyCandidates? {
            val replyId = json.optString("replyId", "")
            // Without a candidates array the whole result is unusable.
            val candidatesJson = json.optJSONArray("candidates") ?: return null
            val candidates = mutableListOf<ReplyCandidate>()
            for (i in 0 until candidatesJson.length()) {
                // Skipped entries leave gaps, because the index defaults to the array position
                // plus one. For example, if the first entry is dropped, the third entry still gets
                // index 3.
                val item = candidatesJson.optJSONObject(i) ?: continue
                val text = item.optString("text", "")
                if (text.isBlank()) continue
                candidates.add(
                    ReplyCandidate(
                        replyId = item.optionalString("replyId")
                            ?: item.optionalString("id")
                            ?: replyId,
                        index = item.optInt("index", i + 1),
                        text = text,
                        translation = item.optionalString("translation") ?: item.optionalString("translatedText"),
                        rationale = item.optionalString("rationale"),
                    ),
                )
            }
            // Checked after the loop, so a blank top-level replyId gives null even when every
            // candidate carries its own id.
            if (replyId.isBlank() || candidates.isEmpty()) return null
            return ReplyCandidates(
                replyId = replyId,
                intent = json.optString("intent", ""),
                tone = json.optString("tone", "polite"),
                candidates = candidates,
            )
        }
    }
}
