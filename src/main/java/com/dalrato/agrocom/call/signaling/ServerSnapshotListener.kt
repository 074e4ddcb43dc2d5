/*
 * Builds a CallSnapshot from each incoming server snapshot object and applies it to the shared
 * CallController.
 */
package com.dalrato.agrocom.call.signaling

import com.dalrato.agrocom.call.domain.CallSnapshot
import com.dalrato.agrocom.call.engine.CallController
import org.json.JSONObject

private object ServerSnapshotListener : (JSONObject) -> Unit {
    override fun invoke(obj: JSONObject) {
        CallController.applySnapshot(CallSnapshot.fromJson(obj))
    }
}
