/*
 * One remote log line with the device details captured when it was emitted; toJson gives the
 * object that RemoteLogEmitter posts in its batch array. Null fields are left out.
 */
package com.dalrato.agrocom.call.logging

import org.json.JSONObject

data class LogEvent(
    val level: LogLevel,
    val tag: String,
    val message: String,
    val deviceName: String,
    val deviceType: String,
    val localIp: String?,
    val appVersion: String,
    val osVersion: String,
    val callId: String?,
    val error: String?,
    val payload: Map<String, Any?>,
    val at: Long = System.currentTimeMillis(),
) {
    fun toJson(): JSONObject = JSONObject()
        .put("level", level.name)
        .put("tag", tag)
        .put("message", message)
        .put("deviceName", deviceName)
        .put("deviceType", deviceType)
        .put("localIp", localIp)
        .put("appVersion", appVersion)
        .put("osVersion", osVersion)
        .put("callId", callId)
        .put("error", error)
        .put("payload", JSONObject(payload.mapValues { it.value?.toString() }))
        .put("at", at)
}
