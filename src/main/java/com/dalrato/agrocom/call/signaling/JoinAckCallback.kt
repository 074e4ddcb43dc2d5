/*
 * Passes a join acknowledgement to the caller as a token result parsed by
 * CallSignaling.parseToken.
 */
package com.dalrato.agrocom.call.signaling

import org.json.JSONObject

private class JoinAckCallback(
    private val cb: (Result<CallSignaling.TokenResult>) -> Unit
) : (JSONObject) -> Unit {
    override fun invoke(ack: JSONObject) {
        cb(CallSignaling.parseToken(ack))
    }
}
