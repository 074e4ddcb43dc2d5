/*
 * Translates server call-state strings into enum values and marks ENDED, MISSED and REJECTED as
 * terminal.
 */
package com.dalrato.agrocom.call.domain

/** Lifecycle state of a call as reported by the server. */
enum class ServerCallState(val wire: String) {
    INITIATED("initiated"), RINGING("ringing"), ACTIVE("active"),
    ENDED("ended"), MISSED("missed"), REJECTED("rejected");

    val isTerminal: Boolean get() = this == ENDED || this == MISSED || this == REJECTED

    companion object {
        /**
         * Matching ignores case; null or unknown input yields INITIATED, which is not terminal.
         */
        fun fromWire(value: String?): ServerCallState =
            entries.firstOrNull { it.wire.equals(value, ignoreCase = true) } ?: INITIATED
    }
}
