/*
 * Maps scope wire strings case-insensitively to enum values; null or unknown input yields PERSON.
 */
package com.dalrato.agrocom.call.domain

enum class CallScope(val wire: String) {
    PERSON("person"),
    GROUP("group"),
    COMMUNITY("community");
    companion object { fun fromWire(value: String?): CallScope = entries.firstOrNull { it.wire.equals(value, ignoreCase = true) } ?: PERSON }
}
