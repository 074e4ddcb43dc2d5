/*
 * Forwards call messages, parsed by CallMessage.fromJson, to the server listener when one is set.
 */
package com.dalrato.agrocom.call.signaling

import com.dalrato.agrocom.call.domain.CallMessage
import org.json.JSONObject

private object CallMessageListener : (JSONObject) -> Unit {
    override fun invoke(obj: JSONObject) {
        // Events without a message object are dropped before the listener is looked up.
        val messageJson = obj.optJSONObject("message") ?: return
        CallSignaling.serverListener?.onCallMessage(CallMessage.fromJson(messageJson))
    }
}
