/*
 * Converts an acknowledgement through CallSignaling.parseOk and passes the resulting Result to the
 * wrapped callback.
 */
package com.dalrato.agrocom.call.signaling

import org.json.JSONObject

internal class SetMuteAckCallback(private val cb: (Result<Unit>) -> Unit) : (JSONObject) -> Unit {
    override fun invoke(ack: JSONObject) { cb(CallSignaling.parseOk(ack)) }
}
