/*
 * Maps each participant state to its lowercase wire string and back.
 */
package com.dalrato.agrocom.call.domain

enum class ParticipantState(val wire: String) {
    PENDING("pending"), RINGING("ringing"), ACTIVE("active"),
    LEFT("left"), REJECTED("rejected"), OFFLINE("offline");

    companion object {
        /**
         * Matching ignores case; null or unknown values become PENDING.
         */
        fun fromWire(value: String?): ParticipantState =
            entries.firstOrNull { it.wire.equals(value, ignoreCase = true) } ?: PENDING
    }
}
