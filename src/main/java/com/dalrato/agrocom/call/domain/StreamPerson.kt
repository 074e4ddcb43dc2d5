/*
 * Holds a stream user's id, name and image from JSON; absent keys become empty strings.
 */
package com.dalrato.agrocom.call.domain

import org.json.JSONObject

// Plain domain models.

data class StreamPerson(val userId: String, val fullName: String, val image: String) {
    companion object {
        fun fromJson(j: JSONObject) = StreamPerson(
            j.optString("userId"), j.optString("fullName"), j.optString("image"),
        )
    }
}
