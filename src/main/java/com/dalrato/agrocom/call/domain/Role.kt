/*
 * Maps call roles to and from wire strings, deriving moderation rights per role.
 */
package com.dalrato.agrocom.call.domain

/**
 * A participant's role in the call.
 * [OWNER], [ADMIN] and [MODERATOR] can moderate.
 */
enum class Role(val wire: String) {
    OWNER("owner"), ADMIN("admin"), MODERATOR("moderator"), PARTICIPANT("participant");

    val canModerate: Boolean get() = this == OWNER || this == ADMIN || this == MODERATOR

    companion object {
        /**
         * Matching ignores case; null or unknown input yields PARTICIPANT, which cannot moderate.
         */
        fun fromWire(value: String?): Role =
            entries.firstOrNull { it.wire.equals(value, ignoreCase = true) } ?: PARTICIPANT
    }
}
