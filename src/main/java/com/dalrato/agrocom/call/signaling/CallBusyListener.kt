/*
 * Passes a busy event's message to the listener, or "busy" when the event has none.
 */
package com.dalrato.agrocom.call.signaling

import org.json.JSONObject

internal object CallBusyListener : (JSONObject) -> Unit {
    override fun invoke(obj: JSONObject) { CallSignaling.serverListener?.onBusy(obj.optString("message", "busy")) }
}
