/*
 * Severity and checkpoint kinds of a remote log event; the name is sent as the event's level.
 */
package com.dalrato.agrocom.call.logging

enum class LogLevel { INFO, WARNING, ERROR, CRASH, START, PASS, NORMAL }
