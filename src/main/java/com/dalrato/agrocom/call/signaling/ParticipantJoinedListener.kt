/*
 * Hands a participant update from a server event to the call controller. An event without a
 * participant object is dropped without any log.
 */
package com.dalrato.agrocom.call.signaling

import com.dalrato.agrocom.call.domain.CallParticipant
import com.dalrato.agrocom.call.engine.CallController
import org.json.JSONObject

internal object ParticipantJoinedListener : (JSONObject) -> Unit {
    override fun invoke(obj: JSONObject) { obj.optJSONObject("participant")?.let { CallController.applyParticipant(CallParticipant.fromJson(it)) } }
}
