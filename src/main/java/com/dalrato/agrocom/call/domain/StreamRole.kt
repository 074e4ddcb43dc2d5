/*
 * Maps stream roles to wire strings; HOST, COHOST and MODERATOR may moderate, but only HOST and
 * COHOST publish.
 */
package com.dalrato.agrocom.call.domain

enum class StreamRole(val wire: String) {
    HOST("host"), COHOST("cohost"), MODERATOR("moderator"), VIEWER("viewer");
    val canModerate: Boolean get() = this == HOST || this == COHOST || this == MODERATOR
    val publishes: Boolean get() = this == HOST || this == COHOST
    companion object {
        /**
         * Null or unknown input becomes VIEWER.
         */
        fun fromWire(v: String?) =
            entries.firstOrNull { it.wire.equals(v, ignoreCase = true) } ?: VIEWER
    }
}
