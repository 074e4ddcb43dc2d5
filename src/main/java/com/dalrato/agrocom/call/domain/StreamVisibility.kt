/*
 * Maps visibility wire strings to enum values, with PUBLIC as the fallback.
 */
package com.dalrato.agrocom.call.domain

/** Видимость эфира; неизвестное значение трактуется как PUBLIC. */
enum class StreamVisibility(val wire: String) {
    PUBLIC("public"),
    PRIVATE("private");

    companion object {
        /**
         * Matching ignores case, so "Private" gives PRIVATE; a null or unmatched value gives
         * PUBLIC.
         */
        fun fromWire(v: String?): StreamVisibility =
            entries.firstOrNull { it.wire.equals(v, true) } ?: PUBLIC
    }
}
