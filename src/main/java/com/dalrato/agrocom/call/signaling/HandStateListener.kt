/*
 * Passes hand-raise events to the server listener when one is set, and a missing raised flag is
 * read as false.
 */
package com.dalrato.agrocom.call.signaling

import org.json.JSONObject

private object HandStateListener : (JSONObject) -> Unit {
    override fun invoke(obj: JSONObject) {
        CallSignaling.serverListener?.onHandState(
            callId = obj.optString("callId"),
            userId = obj.optString("userId"),
            raised = obj.optBoolean("raised", false)
        )
    }
}
