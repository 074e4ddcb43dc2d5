/*
 * Holds one chat message decoded from backend JSON; fromJson maps missing text fields to empty
 * strings and a missing or non-numeric at to 0.
 */
package com.dalrato.agrocom.call.domain

import org.json.JSONObject

/** Parsed from `{ id, userId, name, text, at }`. */
data class CallMessage(
    val id: String,
    val userId: String,
    val name: String,
    val text: String,
    val at: Long,
) {
    companion object {
        fun fromJson(j: JSONObject) = CallMessage(
            id = j.optString("id"),
            userId = j.optString("userId"),
            name = j.optString("name"),
            text = j.optString("text"),
            at = j.optLong("at", 0L),
        )
    }
}
