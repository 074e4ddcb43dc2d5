/*
 * Removes the participant named by the event's userId from the controller. A missing userId is
 * passed as an empty string.
 */
package com.dalrato.agrocom.call.signaling

import com.dalrato.agrocom.call.engine.CallController
import org.json.JSONObject

internal object ParticipantLeftListener : (JSONObject) -> Unit {
    override fun invoke(obj: JSONObject) { CallController.removeParticipant(obj.optString("userId")) }
}
