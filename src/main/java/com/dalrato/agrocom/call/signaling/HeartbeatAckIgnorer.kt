/*
 * Receives heartbeat acknowledgements and drops them without reading any field.
 */
package com.dalrato.agrocom.call.signaling

import org.json.JSONObject

private object HeartbeatAckIgnorer : (JSONObject) -> Unit {
    override fun invoke(it: JSONObject) {
        // ack is intentionally ignored
    }
}
