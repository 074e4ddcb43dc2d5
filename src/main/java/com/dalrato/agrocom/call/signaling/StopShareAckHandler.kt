/*
 * Adapts a socket acknowledgement into a Result callback by passing it through
 * CallSignaling.parseOk.
 */
package com.dalrato.agrocom.call.signaling

import org.json.JSONObject

internal class StopShareAckHandler(private val cb: (Result<Unit>) -> Unit) : (JSONObject) -> Unit {
    override fun invoke(ack: JSONObject) {
        cb(CallSignaling.parseOk(ack))
    }
}
