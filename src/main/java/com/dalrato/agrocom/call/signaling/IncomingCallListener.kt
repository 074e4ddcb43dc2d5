/*
 * Turns a server event into an incoming-call notice for the registered listener, when the event
 * carries a session that CallSnapshot.fromJson accepts.
 */
package com.dalrato.agrocom.call.signaling

import com.dalrato.agrocom.call.domain.CallSnapshot
import com.dalrato.agrocom.call.util.Logger
import org.json.JSONObject

internal object IncomingCallListener : (JSONObject) -> Unit {
    /**
     * The early return skips the warning, so a missing session or one that fromJson rejects ends
     * in the log line.
     */
    override fun invoke(obj: JSONObject) { obj.optJSONObject("session")?.let { CallSnapshot.fromJson(it)?.let { snap -> CallSignaling.serverListener?.onIncoming(snap); return } }; Logger.w("CallSignaling", "incoming without session") }
}
