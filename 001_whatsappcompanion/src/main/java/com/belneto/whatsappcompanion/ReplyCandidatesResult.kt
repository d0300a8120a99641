/*
 * Parses the same JSON keys as ReplyCandidates.fromJson, but more leniently. It never returns
 * null, and it keeps candidates with blank text.
 */
package com.belneto.whatsappcompanion

import org.json.JSONArray
import org.json.JSONObject

data class ReplyCandidatesResult(
    val replyId: String,
    val intent: String,
    val tone: String,
    val candidates: List<ReplyCandidate>,
) {
    companion object {
        fun fromJson(json: JSONObject): ReplyCandidatesResult {
            val replyId = json.optString("replyId", "")
            // A missing candidates array becomes an empty list instead of failing.
            val array = json.optJSONArray("candidates") ?: JSONArray()
            val candidates = mutableListOf<ReplyCandidate>()
            for (i in 0 until array.length()) {
                val item = array.optJSONObject(i) ?: continue
                // Here the candidate's replyId falls back only to the top-level value, never to an
                // id key. translatedText is not read.
                candidates.add(
                    ReplyCandidate(
                        replyId = item.optString("replyId", replyId),
                        index = item.optInt("index", i + 1),
                        text = item.optString("text", ""),
                        translation = item.optionalString("translation"),
                        rationale = item.optionalString("rationale"),
                    ),
                )
            }
            // The tone defaults to an empty string here, while ReplyCandidates defaults it to
            // polite.
            return ReplyCandidatesResult(
                replyId = replyId,
                intent = json.optString("intent", ""),
                tone = json.optString("tone", ""),
                candidates = candidates,
            )
        }
    }
}
