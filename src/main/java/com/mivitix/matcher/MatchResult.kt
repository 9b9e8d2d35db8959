/*
 * Represents a match outcome and converts it between the server's JSON reply, a flat cached JSON
 * string and the object itself. fromApiJson reads the reply, toCacheJson writes the cache form,
 * and fromCacheJson reads it back with fromCache set.
 */
package com.mivitix.matcher

import org.json.JSONObject

data class MatchResult(
    val matched: Boolean,
    /** the payload (JSON string), when matched */
    val payloadJson: String? = null,
    val confidence: Double? = null,
    val clickId: String? = null,
    val fromCache: Boolean = false,
    val probeIp: String? = null,
    val candidates: Int? = null,
    val bestConfidence: Double? = null,
) {
    /**
     * Parses the stored text anew on each call; payload text that is not a JSON object makes the
     * constructor throw.
     */
    fun payload(): JSONObject? = payloadJson?.let { JSONObject(it) }

    /** Serialized form persisted in the cache so later launches return instantly. */
    fun toCacheJson(): String = JSONObject()
        .put("matched", matched)
        .put("payload", payloadJson ?: JSONObject.NULL)
        .put("confidence", confidence ?: JSONObject.NULL)
        .put("click_id", clickId ?: JSONObject.NULL)
        .put("probe_ip", probeIp ?: JSONObject.NULL)
        .put("candidates", candidates ?: JSONObject.NULL)
        .put("best_confidence", bestConfidence ?: JSONObject.NULL)
        .toString()

    companion object {
        fun fromApiJson(raw: String): MatchResult {
            val o = JSONObject(raw)
            val matched = o.optBoolean("matched", false)
            // The has() checks turn absent keys into null; unlike fromCacheJson, there is no
            // isNull check.
            val probeIp = if (o.has("probe_ip")) o.optString("probe_ip") else null
            val candidates = if (o.has("candidates")) o.optInt("candidates") else null
            val bestConfidence = if (o.has("best_confidence")) o.optDouble("best_confidence") else null
            // A no-match reply keeps only probe_ip, candidates and best_confidence; any payload,
            // confidence or click_id is dropped.
            if (!matched) {
                return MatchResult(
                    matched = false, probeIp = probeIp,
                    candidates = candidates, bestConfidence = bestConfidence,
                )
            }
            val payloadRaw = o.opt("payload")
            // A payload of any JSON type is kept as its toString text; only a missing or JSON-null
            // payload becomes null.
            val payload = if (payloadRaw == null || payloadRaw == JSONObject.NULL) null
                          else payloadRaw.toString()
            return MatchResult(
                matched = true,
                payloadJson = payload,
                confidence = if (o.has("confidence")) o.optDouble("confidence") else null,
                clickId = if (o.has("click_id")) o.optString("click_id") else null,
                probeIp = probeIp,
                candidates = candidates,
                bestConfidence = bestConfidence,
            )
        }

        /** Restore a cached outcome (either a match or a no-match). */
        fun fromCacheJson(raw: String): MatchResult {
            val o = JSONObject(raw)
            val payloadRaw = o.opt("payload")
            // toCacheJson writes payloadJson as a JSON string, so it normally comes back as a
            // String and is used unchanged.
            val payload = if (payloadRaw == null || payloadRaw == JSONObject.NULL) null
                          else if (payloadRaw is String) payloadRaw
                          else payloadRaw.toString()
            // Both has() and isNull() are checked because toCacheJson writes every key, using JSON
            // null for absent values.
            return MatchResult(
                matched = o.optBoolean("matched", false),
                payloadJson = payload,
                confidence = if (o.has("confidence") && !o.isNull("confidence")) o.optDouble("confidence") else null,
                clickId = if (o.has("click_id") && !o.isNull("click_id")) o.optString("click_id") else null,
                fromCache = true,
                probeIp = if (o.has("probe_ip") && !o.isNull("probe_ip")) o.optString("probe_ip") else null,
                candidates = if (o.has("candidates") && !o.isNull("candidates")) o.optInt("candidates") else null,
                bestConfidence = if (o.has("best_confidence") && !o.isNull("best_confidence")) o.optDouble("best_confidence") else null,
            )
        }
    }
}
