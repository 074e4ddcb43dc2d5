/*
 * Classifies FCM data maps by their notificationType and extracts call fields from them.
 * isIncoming and isCancel decide which kind a map is, and parseIncoming and cancelCallId then read
 * the values, which is the order CallFirebaseService uses. A blank value counts as missing for
 * every required key.
 */
package com.dalrato.agrocom.call.firebase

import com.dalrato.agrocom.call.domain.CallScope
import com.dalrato.agrocom.call.domain.CallType
import com.dalrato.agrocom.call.domain.IncomingCall
import com.dalrato.agrocom.call.util.Logger

internal object MBPFcmParser {

    private const val TAG = "MBPFcmParser"
    /**
     * Compared with plain string equality, so matching is case-sensitive and exact.
     */
    private const val TYPE_INCOMING = "incoming_call"
    private const val TYPE_CANCEL = "cancel_call"

    // The push's notificationType, or null when absent or blank.
    private fun type(data: Map<String, String>): String? =
        data["notificationType"]?.takeIf { it.isNotBlank() }

    // Requires notificationType, callScope and callId; callType and the
    // caller/context extras are optional.
    fun isIncoming(data: Map<String, String>): Boolean {
        // callType is not checked here, and CallType.fromWire later receives the raw value, which
        // may be null.
        val ok = type(data) == TYPE_INCOMING &&
            !data["callScope"].isNullOrBlank() &&
            !data["callId"].isNullOrBlank()
        if (ok) Logger.d(TAG, "isIncoming callId=${data["callId"]}")
        return ok
    }

    fun isCancel(data: Map<String, String>): Boolean =
        type(data) == TYPE_CANCEL && !data["callId"].isNullOrBlank()

    // callId is required; missing extras default to "Unknown" for callerName
    // and to empty for callerId, callerAvatar and contextId.
    fun parseIncoming(data: Map<String, String>): IncomingCall? {
        // Repeats the callId check, so this can be called without isIncoming first.
        val callId = data["callId"]?.takeIf { it.isNotBlank() } ?: return null
        return IncomingCall(
            callId = callId,
            type = CallType.fromWire(data["callType"]),
            scope = CallScope.fromWire(data["callScope"]),
            callerId = data["callerId"].orEmpty(),
            callerName = data["callerName"]?.takeIf { it.isNotBlank() } ?: "Unknown",
            callerAvatar = data["callerAvatar"].orEmpty(),
            contextId = data["contextId"].orEmpty(),
        )
    }

    /**
     * Same callId rule as isCancel but without the type check, so it returns an id from any map
     * that has one.
     */
    fun cancelCallId(data: Map<String, String>): String? =
        data["callId"]?.takeIf { it.isNotBlank() }
}
