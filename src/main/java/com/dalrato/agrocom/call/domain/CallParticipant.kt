/*
 * Describes one call member's identity, role, connection state and media flags, decoded by
 * fromJson with defaults instead of exceptions for absent keys.
 */
package com.dalrato.agrocom.call.domain

import org.json.JSONObject

/**
 * One participant of a call, parsed from backend JSON.
 */
data class CallParticipant(
    val userId: String,
    val fullName: String,
    val image: String,
    val role: Role,
    val state: ParticipantState,
    val muted: Boolean,
    val video: Boolean,
    val uid: Int,
    val joinedAt: Long?,
    val handRaised: Boolean = false,
) {
    companion object {
        /**
         * Missing booleans default to false and uid to 0, while joinedAt stays null when the key
         * is absent or explicitly null, so an absent time stays distinct from a timestamp of 0.
         */
        fun fromJson(j: JSONObject): CallParticipant = CallParticipant(
            userId = j.optString("userId"),
            fullName = j.optString("fullName"),
            image = j.optString("image", ""),
            role = Role.fromWire(j.optString("role")),
            state = ParticipantState.fromWire(j.optString("state")),
            muted = j.optBoolean("muted", false),
            video = j.optBoolean("video", false),
            uid = j.optInt("uid", 0),
            joinedAt = if (j.isNull("joinedAt")) null else j.optLong("joinedAt"),
            handRaised = j.optBoolean("handRaised", false),
        )
    }
}
