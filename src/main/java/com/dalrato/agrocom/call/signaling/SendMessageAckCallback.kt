/*
 * Turns a send acknowledgement into a Result. It succeeds with the parsed message only when status
 * is "success" and a message object is present.
 */
package com.dalrato.agrocom.call.signaling

import com.dalrato.agrocom.call.domain.CallMessage
import org.json.JSONObject

internal class SendMessageAckCallback(private val cb: (Result<CallMessage>) -> Unit) : (JSONObject) -> Unit {
    /**
     * Any other acknowledgement becomes a SignalingError that carries the ack's "message" text, or
     * "error" when that key is absent.
     */
    override fun invoke(ack: JSONObject) { cb(if (ack.optString("status") == "success" && ack.optJSONObject("message") != null) Result.success(CallMessage.fromJson(ack.getJSONObject("message"))) else Result.failure(CallSignaling.SignalingError(ack.optString("message", "error")))) }
}
