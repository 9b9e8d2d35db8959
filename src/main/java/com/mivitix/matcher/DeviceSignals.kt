/*
 * Carries the device values sent for matching and converts them to a JSON object that nests every
 * value under one "signals" key with snake_case names.
 */
package com.mivitix.matcher

import org.json.JSONObject

/** Non-PII signals sent for matching. No IDFA/GAID/IMEI/Android ID, no location. */
data class DeviceSignals(
    val timezone: String,
    val locale: String,
    val screenW: Int,
    val screenH: Int,
    val screenDpr: Double,
    val osVersion: String,
    val model: String,
) {
    fun toJson(): JSONObject = JSONObject().put(
        "signals",
        JSONObject()
            .put("timezone", timezone)
            .put("locale", locale)
            .put("screen_w", screenW)
            .put("screen_h", screenH)
            .put("screen_dpr", screenDpr)
            .put("os_version", osVersion)
            .put("model", model)
    )

    /**
     * Same content as toJson, indented two spaces per nesting level.
     */
    fun toPrettyJson(): String = toJson().toString(2)
}
