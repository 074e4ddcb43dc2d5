/*
 * Decodes one call's server JSON into an immutable snapshot of its state, participants, optional
 * sharer and messages. The string overload parses the text and passes the object to the JSONObject
 * overload, returning null on any exception. The object overload reads fields leniently, using
 * empty strings, 0 or null for missing keys, and leaves enum, participant and message decoding to
 * their own parsers. A participant change produces a new snapshot via copy instead of mutating the
 * list.
 */
package com.dalrato.agrocom.call.domain

import com.dalrato.agrocom.call.util.Logger
import org.json.JSONObject

data class CallSnapshot(
    val callId: String,
    val scope: CallScope,
    val type: CallType,
    val contextId: String,
    val channel: String,
    val state: ServerCallState,
    val createdBy: String,
    val createdAt: Long,
    val startedAt: Long?,
    val endedAt: Long?,
    val participants: List<CallParticipant>,
    val sharerUserId: String? = null,
    val sharerUid: Int? = null,
    val messages: List<CallMessage> = emptyList()
) {
    /**
     * Returns the first participant whose userId matches, or null when none does.
     */
    fun participant(userId: String): CallParticipant? = participants.firstOrNull { it.userId == userId }
    /**
     * Replaces every entry that shares updated.userId with updated; if no entry matches, the list
     * stays unchanged and nothing is appended.
     */
    fun withParticipant(updated: CallParticipant): CallSnapshot =
        copy(participants = participants.map { if (it.userId == updated.userId) updated else it })

        companion object {
            fun fromJson(json: String): CallSnapshot? {
                return try {
                    fromJson(JSONObject(json))
                } catch (e: Exception) {
                    Logger.e("CallSnapshot", "fromJson(string) failed", e)
                    null
                }
            }
            // Throws on a participants or messages element that is not an object; only the string
            // overload catches that.
            fun fromJson(j: JSONObject): CallSnapshot {
                val participants = buildList {
                    val arr = j.optJSONArray("participants")
                    if (arr != null) for (i in 0 until arr.length()) add(CallParticipant.fromJson(arr.getJSONObject(i)))
                }
                return CallSnapshot(
                    callId = j.optString("callId"),
                    scope = CallScope.fromWire(j.optString("scope")),
                    type = CallType.fromWire(j.optString("type")),
                    contextId = j.optString("contextId"),
                    channel = j.optString("channel").ifBlank { j.optString("callId") },
                    state = ServerCallState.fromWire(j.optString("state")),
                    createdBy = j.optString("createdBy"),
                    createdAt = j.optLong("createdAt", 0L),
                    startedAt = if (j.isNull("startedAt")) null else j.optLong("startedAt"),
                    endedAt = if (j.isNull("endedAt")) null else j.optLong("endedAt"),
                    participants = participants,
                    sharerUserId = if (j.isNull("sharerUserId")) null else j.optString("sharerUserId").ifBlank { null },
                    sharerUid = if (j.isNull("sharerUid")) null else j.optInt("sharerUid"),
                    messages = run {
                        val arr = j.optJSONArray("messages")
                        if (arr == null) emptyList<CallMessage>()
                        else buildList {
                            for (i in 0 until arr.length()) {
                                add(CallMessage.fromJson(arr.getJSONObject(i)))
                            }
                        }
                    }
                )
            }
        }
}
