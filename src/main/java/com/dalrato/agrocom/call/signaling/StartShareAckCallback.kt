/*
 * Converts a share acknowledgement through CallSignaling.parseShare and passes the resulting
 * ShareToken Result to the wrapped callback.
 */
package com.dalrato.agrocom.call.signaling

import org.json.JSONObject

internal class StartShareAckCallback(private val cb: (Result<CallSignaling.ShareToken>) -> Unit) : (JSONObject) -> Unit {
    override fun invoke(ack: JSONObject) { cb(CallSignaling.parseShare(ack)) }
}
