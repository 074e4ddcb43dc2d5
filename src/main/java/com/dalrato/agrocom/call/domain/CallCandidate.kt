/*
 * Represents a callable user built from a backend JSON object by fromJson, where keys that are
 * missing become empty strings through optString.
 */
package com.dalrato.agrocom.call.domain

import org.json.JSONObject

/**
 * A user who can be called, parsed from backend JSON.
 *
 * A blank `name` falls back to "Unknown".
 */
data class CallCandidate(
    val userId: String,
    val name: String,
    val avatar: String,
    val tag: String,
) {
    companion object {
        fun fromJson(o: JSONObject): CallCandidate = CallCandidate(
            userId = o.optString("userId"),
            name = o.optString("name").ifBlank { "Unknown" },
            avatar = o.optString("avatar"),
            tag = o.optString("tag"),
        )
    }
}
