/*
 * Relays reaction events to the server listener when one is set, and a missing userId or emoji
 * arrives as an empty string.
 */
package com.dalrato.agrocom.call.signaling

import org.json.JSONObject

private object ReactionListener : (JSONObject) -> Unit {
    override fun invoke(obj: JSONObject) {
        CallSignaling.serverListener?.onReaction(
            userId = obj.optString("userId"),
            emoji = obj.optString("emoji")
        )
    }
}
