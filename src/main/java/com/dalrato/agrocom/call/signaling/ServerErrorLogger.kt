/*
 * Logs the message of each server error event at error level under the CallSignaling tag.
 */
package com.dalrato.agrocom.call.signaling

import com.dalrato.agrocom.call.util.Logger
import org.json.JSONObject

private object ServerErrorLogger : (JSONObject) -> Unit {
    override fun invoke(obj: JSONObject) {
        Logger.e("CallSignaling", "server call:error ${obj.optString("message")}")
    }
}
