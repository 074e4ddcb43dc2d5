/*
 * Maps stream lifecycle wire strings to enum values, ignoring case, so "LIVE" matches live.
 */
package com.dalrato.agrocom.call.domain

/** Lifecycle state of a stream; unknown wire values fall back to [LIVE]. */
enum class StreamState(val wire: String) {
    SCHEDULED("scheduled"), LIVE("live"), ENDED("ended");

    companion object {
        fun fromWire(v: String?): StreamState = values().firstOrNull { it.wire.equals(v, true) } ?: LIVE
    }
}
