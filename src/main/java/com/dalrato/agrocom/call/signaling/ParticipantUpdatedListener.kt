/*
 * Requests the session for the event's callId, and skips the request when the id is missing or
 * blank.
 */
package com.dalrato.agrocom.call.signaling

import org.json.JSONObject

internal object ParticipantUpdatedListener : (JSONObject) -> Unit {
    override fun invoke(obj: JSONObject) { obj.optString("callId").takeIf { it.isNotBlank() }?.let { CallSignaling.requestSession(it) } }
}
