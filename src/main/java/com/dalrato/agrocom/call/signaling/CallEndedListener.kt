/*
 * Forwards a call-ended event to the listener. A missing callId is passed as an empty string and a
 * missing reason as "ended".
 */
package com.dalrato.agrocom.call.signaling

import org.json.JSONObject

internal object CallEndedListener : (JSONObject) -> Unit {
    override fun invoke(obj: JSONObject) { CallSignaling.serverListener?.onEnded(obj.optString("callId"), obj.optString("reason", "ended")) }
}
