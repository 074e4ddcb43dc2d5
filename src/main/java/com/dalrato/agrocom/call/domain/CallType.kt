/*
 * Parses type wire strings case-insensitively; null or unknown values become AUDIO.
 */
package com.dalrato.agrocom.call.domain

enum class CallType(val wire: String) {
    AUDIO("audio"),
    VIDEO("video");
    companion object { fun fromWire(value: String?): CallType = entries.firstOrNull { it.wire.equals(value, ignoreCase = true) } ?: AUDIO }
}
