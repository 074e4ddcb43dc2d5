/*
 * Wraps an accept acknowledgement callback, turning each JSON ack into a token result through
 * CallSignaling.parseToken.
 */
package com.dalrato.agrocom.call.signaling

import org.json.JSONObject

private class AcceptAckCallback(
    private val cb: (Result<CallSignaling.TokenResult>) -> Unit
) : (JSONObject) -> Unit {
    override fun invoke(ack: JSONObject) {
        cb(CallSignaling.parseToken(ack))
    }
}
