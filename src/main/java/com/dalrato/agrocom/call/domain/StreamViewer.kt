/*
 * Immutable description of one stream viewer, built from JSON; missing keys become empty strings.
 */
package com.dalrato.agrocom.call.domain

import org.json.JSONObject

/** Зритель эфира. */
data class StreamViewer(val userId: String, val name: String, val avatar: String) {
    companion object {
        /**
         * Reads the userId, name and avatar keys.
         */
        fun fromJson(j: JSONObject) = StreamViewer(
            j.optString("userId"), j.optString("name"), j.optString("avatar"),
        )
    }
}
