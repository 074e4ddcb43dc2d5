/*
 * Saves one IncomingCall as a JSON string under a single prefs key and rebuilds it on demand. save
 * overwrites the stored call, and load returns it only when the stored callId equals the one
 * requested. clear removes it. Call type and scope are stored as their wire strings and rebuilt
 * through fromWire.
 */
package com.dalrato.agrocom.call.session

import android.content.Context
import android.content.SharedPreferences
import com.dalrato.agrocom.call.domain.CallScope
import com.dalrato.agrocom.call.domain.CallType
import com.dalrato.agrocom.call.domain.IncomingCall
import com.dalrato.agrocom.call.util.Logger
import org.json.JSONObject

/**
 * Persists the pending incoming call's push metadata (ids, type, scope, caller name and
 * avatar, context id) in app-private prefs so it can be rebuilt after a process death.
 * Only one call is kept; lookups are matched by `callId`.
 */
object IncomingStore {

    private const val TAG = "IncomingStore"
    private const val PREFS = "mbp_call_incoming"
    private const val KEY = "pending"

    /** Persist the current incoming-call snapshot, replacing any earlier one. */
    fun save(context: Context, incoming: IncomingCall) {
        // Any failure while building or storing the JSON is logged and swallowed, leaving the
        // previous snapshot in place.
        try {
            // org.json's put removes a key whose value is null, so null fields are left out of the
            // JSON and read back later as empty strings.
            val json = JSONObject().apply {
                put("callId", incoming.callId)
                put("type", incoming.type.wire)
                put("scope", incoming.scope.wire)
                put("callerId", incoming.callerId)
                put("callerName", incoming.callerName)
                put("callerAvatar", incoming.callerAvatar)
                put("contextId", incoming.contextId)
            }
            prefs(context).edit().putString(KEY, json.toString()).apply()
        } catch (e: Exception) {
            Logger.e(TAG, "save failed", e)
        }
    }

    /**
     * The persisted incoming call for [callId], or null if absent / a different call / corrupt.
     */
    fun load(context: Context, callId: String): IncomingCall? {
        val raw = prefs(context).getString(KEY, null) ?: return null
        return try {
            val json = JSONObject(raw)
            // Example: with "c1" stored, load(ctx, "c2") returns null and leaves the stored entry
            // untouched, without logging.
            if (json.optString("callId") != callId) return null
            // optString gives "" for a missing key. Only callerName gets a fallback, "Unknown",
            // and the type and scope strings go to fromWire unchanged.
            IncomingCall(
                callId = json.optString("callId"),
                type = CallType.fromWire(json.optString("type")),
                scope = CallScope.fromWire(json.optString("scope")),
                callerId = json.optString("callerId"),
                callerName = json.optString("callerName").ifBlank { "Unknown" },
                callerAvatar = json.optString("callerAvatar"),
                contextId = json.optString("contextId"),
            )
        } catch (e: Exception) {
            // Malformed JSON ends up here and yields null. The corrupt entry stays in the prefs
            // until clear or the next save.
            Logger.e(TAG, "load failed", e)
            null
        }
    }

    /** Drop the persisted incoming call. */
    fun clear(context: Context) {
        prefs(context).edit().remove(KEY).apply()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
