/*
 * Holds one stream comment, parsed from a JSON object.
 */
package com.dalrato.agrocom.call.domain

import org.json.JSONObject

data class StreamComment(
    val id: String, val userId: String, val name: String,
    val avatar: String, val text: String, val at: Long,
) {
    companion object {
        /**
         * Missing keys never throw: text fields become empty, and a missing or non-numeric at
         * becomes 0.
         */
        fun fromJson(j: JSONObject) = StreamComment(
            j.optString("id"), j.optString("userId"), j.optString("name"),
            j.optString("avatar"), j.optString("text"), j.optLong("at", 0L),
        )
    }
}
