/*
 * Every acknowledgement payload, whether success or error, is dropped without effect.
 */
package com.dalrato.agrocom.call.signaling

import org.json.JSONObject

// The acknowledgement is ignored.
internal object RequestSessionAckIgnorer : (JSONObject) -> Unit {
    override fun invoke(it: JSONObject) { }
}
