/*
 * Converts a raise-hand acknowledgement into a Unit result through CallSignaling.parseOk and
 * passes it on.
 */
package com.dalrato.agrocom.call.signaling

import org.json.JSONObject

private class RaiseHandAckCallback(
    private val cb: (Result<Unit>) -> Unit
) : (JSONObject) -> Unit {
    override fun invoke(ack: JSONObject) {
        cb(CallSignaling.parseOk(ack))
    }
}
