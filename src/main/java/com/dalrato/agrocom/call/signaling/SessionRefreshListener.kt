/*
 * Asks for the session of the call named in a server event, but only when the event's callId is
 * present and not blank.
 */
package com.dalrato.agrocom.call.signaling

import org.json.JSONObject

internal object SessionRefreshListener : (JSONObject) -> Unit {
    override fun invoke(obj: JSONObject) { obj.optString("callId").takeIf { it.isNotBlank() }?.let { CallSignaling.requestSession(it) } }
}
