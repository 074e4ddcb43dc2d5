/*
 * Relays share-state events to the registered server listener and does nothing when none is set.
 */
package com.dalrato.agrocom.call.signaling

import org.json.JSONObject

private object ShareStateListener : (JSONObject) -> Unit {
    override fun invoke(obj: JSONObject) {
        // An explicit JSON null and a blank string both become a null sharer, and sharerUid falls
        // back to 0 when it is absent.
        val sharer = if (obj.isNull("sharerUserId")) {
            null
        } else {
            obj.optString("sharerUserId").ifBlank { null }
        }
        CallSignaling.serverListener?.onShareState(
            callId = obj.optString("callId"),
            sharerUserId = sharer,
            sharerUid = obj.optInt("sharerUid", 0)
        )
    }
}
