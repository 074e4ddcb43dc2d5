/*
 * Removes a participant the same way as the userId handler, but reads targetId; a missing key
 * gives an empty string.
 */
package com.dalrato.agrocom.call.signaling

import com.dalrato.agrocom.call.engine.CallController
import org.json.JSONObject

internal object ParticipantRemovedListener : (JSONObject) -> Unit {
    override fun invoke(obj: JSONObject) { CallController.removeParticipant(obj.optString("targetId")) }
}
