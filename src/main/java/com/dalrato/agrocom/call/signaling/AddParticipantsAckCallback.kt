/*
 * Turns an add-participants acknowledgement into a list of per-user results, or into a failure
 * when the ack reports no success.
 */
package com.dalrato.agrocom.call.signaling

import org.json.JSONObject

private class AddParticipantsAckCallback(
    private val cb: (Result<List<CallSignaling.AddResult>>) -> Unit
) : (JSONObject) -> Unit {
    override fun invoke(ack: JSONObject) {
        // Any status other than exactly success, including a missing one, fails with the server
        // message, or with the word error when no message is present.
        if (ack.optString("status") != "success") {
            cb(
                Result.failure(
                    CallSignaling.SignalingError(ack.optString("message", "error"))
                )
            )
            return
        }
        // A missing results array still succeeds, with an empty list.
        val arr = ack.optJSONArray("results")
        val list = mutableListOf<CallSignaling.AddResult>()
        if (arr != null) {
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                list.add(
                    CallSignaling.AddResult(
                        userId = o.optString("userId"),
                        status = o.optString("status")
                    )
                )
            }
        }
        cb(Result.success(list.toList()))
    }
}
