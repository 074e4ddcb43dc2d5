/*
 * Wraps one shared socket client with typed call signaling. Outbound requests are emitted as named
 * events with a JSON payload keyed by callId. Each acknowledgement becomes a Kotlin Result through
 * parseToken, parseShare, parseOk or an inline parser before it reaches the caller's callback.
 * Inbound server pushes are wired up by registerServerListeners, which reads each event's first
 * JSON argument and forwards it to whichever ServerListener is set when the event arrives. The
 * listenersRegistered flag links the two halves: registration sets it and disconnect clears it,
 * and connect registers the push handlers through ConnectReadyCallback before its onReady.
 */
package com.dalrato.agrocom.call.signaling

import com.dalrato.agrocom.call.domain.CallMessage
import com.dalrato.agrocom.call.domain.CallScope
import com.dalrato.agrocom.call.domain.CallSnapshot
import com.dalrato.agrocom.call.domain.CallType
import com.dalrato.agrocom.call.domain.ServerCallState
import com.dalrato.agrocom.call.util.Logger
import org.json.JSONArray
import org.json.JSONObject

/**
 * Server call signaling layered on [SocketClient].
 *
 * Acked emits resolve with a `{ status, ... }` object where
 * `status == "success"` marks success.
 *
 * Server-push events (incoming, ended, busy, participant lifecycle,
 * share/hand state) are delivered via [serverListener].
 */
object CallSignaling {

    private const val TAG = "CallSignaling"
    /**
     * Every emit and every push handler goes through this one instance, so the object holds a
     * single connection.
     */
    private val client = SocketClient()

    /** Single listener for server-push events. */
    @Volatile
    var serverListener: ServerListener? = null

    /**
     * Implementations must supply onIncoming, onEnded and onBusy; the other four default to
     * no-ops.
     */
    interface ServerListener {
        fun onIncoming(snapshot: CallSnapshot)

        /**
         * The reason is "ended" when the push omits it.
         */
        fun onEnded(callId: String, reason: String)

        /**
         * The message is an empty string when the push carries none.
         */
        fun onBusy(message: String)

        /**
         * sharerUserId is null when it is absent or empty, and sharerUid is 0 when it is absent.
         */
        fun onShareState(callId: String, sharerUserId: String?, sharerUid: Int) = Unit

        /**
         * raised is false when the push lacks the field.
         */
        fun onHandState(callId: String, userId: String, raised: Boolean) = Unit

        /** `call:message:new` — an in-call chat line landed in this call. */
        fun onCallMessage(message: CallMessage) = Unit

        /** `call:reaction:new` — someone reacted. */
        fun onReaction(userId: String, emoji: String) = Unit
    }

    /**
     * Cleared by disconnect so that the next registerServerListeners call attaches the handlers
     * again instead of returning early.
     */
    @Volatile
    private var listenersRegistered = false

    /**
     * Reflects only the socket state; it says nothing about whether push listeners are registered.
     */
    val isConnected: Boolean get() = client.isConnected

    /** Connect to [baseUrl] with [token]. */
    fun connect(
        baseUrl: String,
        token: String,
        onReady: () -> Unit,
        onError: (String) -> Unit,
    ) {
        // ConnectReadyCallback registers the push handlers before onReady runs, on every connect.
        client.connect(
            baseUrl = baseUrl,
            token = token,
            onConnect = ConnectReadyCallback(onReady),
            onError = onError,
        )
    }

    fun disconnect() {
        // Reset before disconnecting so that a later registration after reconnecting is not
        // skipped.
        listenersRegistered = false
        client.disconnect()
    }

    // -- participant ---------------------------------------------------------

    fun initiate(
        type: CallType,
        scope: CallScope,
        targetId: String,
        cb: (Result<TokenResult>) -> Unit,
    ) {
        val payload = JSONObject()
            .put("scope", scope.wire)
            .put("type", type.wire)
            .put("targetId", targetId)
        // The callback gets a failure on a non-success status or a missing session object;
        // otherwise it gets join material parsed by parseToken.
        client.emit("call:initiate", payload, ack = { raw -> cb(parseToken(raw)) })
    }

    /**
     * accept and join use the same parseToken path as initiate and differ only in the event name.
     */
    fun accept(callId: String, cb: (Result<TokenResult>) -> Unit) =
        client.emit("call:accept", idPayload(callId), ack = { raw -> cb(parseToken(raw)) })

    /** Join an existing call. */
    fun join(callId: String, cb: (Result<TokenResult>) -> Unit) =
        client.emit("call:join", idPayload(callId), ack = { raw -> cb(parseToken(raw)) })

    /**
     * The default callback discards the result, so callers may fire the request without handling
     * the ack.
     */
    fun reject(callId: String, cb: (Result<Unit>) -> Unit = {}) =
        client.emit("call:reject", idPayload(callId), ack = { raw -> cb(parseOk(raw)) })

    fun leave(callId: String, cb: (Result<Unit>) -> Unit = {}) =
        client.emit("call:leave", idPayload(callId), ack = { raw -> cb(parseOk(raw)) })

    fun end(callId: String, cb: (Result<Unit>) -> Unit = {}) =
        client.emit("call:end", idPayload(callId), ack = { raw -> cb(parseOk(raw)) })

    /** Fire-and-forget heartbeat. */
    fun heartbeat(callId: String) =
        client.emit("call:heartbeat", idPayload(callId), ack = { _ -> })

    // -- add / kick ----------------------------------------------------------

    fun addParticipants(callId: String, participantIds: List<String>, cb: (Result<List<AddResult>>) -> Unit) {
        // An empty list is sent as an empty JSON array.
        val payload = idPayload(callId).put("participantIds", JSONArray(participantIds))
        client.emit("call:participant:add", payload, ack = { raw ->
            if (raw.optString("status") != "success") {
                // The failure message falls back to "error" when the ack has no message.
                cb(Result.failure(SignalingError(raw.optString("message", "error"))))
            } else {
                // A success ack without a results array yields an empty success list.
                val results = raw.optJSONArray("results") ?: JSONArray()
                val list = ArrayList<AddResult>(results.length())
                for (i in 0 until results.length()) {
                    // An entry that is not an object makes getJSONObject throw, and the callback
                    // is then never reached.
                    val o = results.getJSONObject(i)
                    // userId and status become empty strings when an entry lacks them.
                    list.add(AddResult(o.optString("userId"), o.optString("status")))
                }
                cb(Result.success(list))
            }
        })
    }

    fun removeParticipant(callId: String, targetId: String, cb: (Result<Unit>) -> Unit = {}) =
        client.emit("call:participant:remove", idPayload(callId).put("targetId", targetId), ack = { raw -> cb(parseOk(raw)) })

    /**
     * targetId is added only when it is non-null; for example, setMute("c1", true) sends
     * {callId:"c1", muted:true} with no targetId key.
     */
    fun setMute(callId: String, muted: Boolean, targetId: String? = null, cb: (Result<Unit>) -> Unit = {}) {
        val payload = idPayload(callId).put("muted", muted)
        if (targetId != null) payload.put("targetId", targetId)
        client.emit("call:mute", payload, ack = { raw -> cb(parseOk(raw)) })
    }

    fun setVideo(callId: String, enabled: Boolean, targetId: String? = null, cb: (Result<Unit>) -> Unit = {}) {
        // Built the same way as setMute: targetId is included only when it is given.
        val payload = idPayload(callId).put("enabled", enabled)
        if (targetId != null) payload.put("targetId", targetId)
        client.emit("call:video", payload, ack = { raw -> cb(parseOk(raw)) })
    }

    /** Requests the current session state; the ack is ignored. */
    fun requestSession(callId: String) =
        client.emit("call:session", idPayload(callId), ack = { _ -> })

    // -- share + hand --------------------------------------------------------

    fun startShare(callId: String, cb: (Result<ShareToken>) -> Unit) =
        client.emit("call:share:start", idPayload(callId), ack = { raw -> cb(parseShare(raw)) })

    fun stopShare(callId: String, cb: (Result<Unit>) -> Unit = {}) =
        client.emit("call:share:stop", idPayload(callId), ack = { raw -> cb(parseOk(raw)) })

    fun raiseHand(callId: String, raised: Boolean, cb: (Result<Unit>) -> Unit = {}) =
        client.emit("call:hand", idPayload(callId).put("raised", raised), ack = { raw -> cb(parseOk(raw)) })

    // -- in-call chat & reactions --------------------------------------------

    /** Send an in-call chat line. Resolves to the sent [CallMessage]. */
    fun sendMessage(callId: String, text: String, cb: (Result<CallMessage>) -> Unit = {}) =
        client.emit(
            "call:message",
            idPayload(callId).put("text", text),
            ack = { raw ->
                if (raw.optString("status") == "success") {
                    // When the ack has no message object, an empty JSONObject is passed to
                    // CallMessage.fromJson, so success always yields a CallMessage.
                    cb(Result.success(CallMessage.fromJson(raw.optJSONObject("message") ?: JSONObject())))
                } else {
                    cb(Result.failure(SignalingError(raw.optString("message", "error"))))
                }
            },
        )

    /** Send an emoji reaction. */
    fun react(callId: String, emoji: String, cb: (Result<Unit>) -> Unit = {}) =
        client.emit("call:reaction", idPayload(callId).put("emoji", emoji), ack = { raw -> cb(parseOk(raw)) })

    // -- server-pushed events ------------------------------------------------

    /**
     * Register the signaling push listeners. Guarded by a flag, so they are
     * registered once until the next [disconnect].
     */
    internal fun registerServerListeners() {
        // A repeated call returns here, so the handlers are not attached to the client a second
        // time.
        if (listenersRegistered) return
        listenersRegistered = true

        client.on("call:session:state") { obj ->
            // Tolerates a bare snapshot or one nested under `state`/`session`.
            // Precedence is the nested state object first, then session, then the payload itself.
            val sessionJson = obj.optJSONObject("state") ?: obj.optJSONObject("session") ?: obj
            // Payloads without a callId are dropped silently.
            if (sessionJson.has("callId")) {
                // Session state is reported through onIncoming, the same callback that new
                // incoming calls use.
                serverListener?.onIncoming(CallSnapshot.fromJson(sessionJson))
            }
        }

        client.on("call:accepted") { o ->
            val callId = o.optString("callId")
            // An empty callId drops the event; without an embedded session, the listener gets a
            // GROUP AUDIO snapshot in the INITIATED state.
            if (callId.isNotEmpty()) {
                // Fall back to a minimal snapshot when no session is embedded.
                serverListener?.onIncoming(
                    o.optJSONObject("session")?.let { CallSnapshot.fromJson(it) }
                        ?: CallSnapshot(callId, CallScope.GROUP, CallType.AUDIO, "", callId,
                            ServerCallState.fromWire(null), "", 0L, null, null, emptyList())
                )
            }
        }

        client.on("call:incoming") { o ->
            val callId = o.optString("callId")
            if (callId.isNotEmpty()) {
                // Skip the incoming UI while a call is already active.
                if (com.dalrato.agrocom.call.CallPresence.shouldSuppressIncomingUi()) {
                    // Only the first eight characters of the callId are logged.
                    Logger.d(TAG, "call:incoming suppressed for ${callId.take(8)} reason=${com.dalrato.agrocom.call.CallPresence.activeReason()}")
                    return@on
                }
                // The incoming payload carries no scope; derive it from the topic.
                val topic = o.optString("topic")
                // A topic such as "knock:abc" gives GROUP, while "" or any other prefix gives
                // PERSON. The type is always AUDIO. An empty initiatorId becomes an empty createdBy.
                // Participant entries that are not objects are skipped by mapNotNull.
                val incomingSnapshot = CallSnapshot(
                    callId = callId,
                    scope = if (topic.startsWith("knock:")) CallScope.GROUP else CallScope.PERSON,
                    type = CallType.AUDIO,
                    contextId = o.optString("contextId"),
                    channel = callId,
                    state = ServerCallState.fromWire(o.optString("state")),
                    createdBy = o.optString("initiatorId"),
                    createdAt = o.optLong("createdAt", 0L),
                    startedAt = null,
                    endedAt = null,
                    participants = o.optJSONArray("participants")?.let { arr ->
                        (0 until arr.length())
                            .mapNotNull { i -> arr.optJSONObject(i)?.let { p ->
                                com.dalrato.agrocom.call.domain.CallParticipant(
                                    userId = p.optString("userId"),
                                    fullName = p.optString("fullName"),
                                    image = p.optString("image"),
                                    role = com.dalrato.agrocom.call.domain.Role.fromWire(p.optString("role")),
                                    state = com.dalrato.agrocom.call.domain.ParticipantState.fromWire(p.optString("state")),
                                    muted = p.optBoolean("muted"),
                                    video = p.optBoolean("video"),
                                    uid = p.optInt("uid"),
                                    joinedAt = null,
                                )
                            } }
                    } ?: emptyList(),
                )
                serverListener?.onIncoming(incomingSnapshot)
            }
        }

        client.on("call:ended") { o ->
            // Unlike the share and hand handlers, an empty callId drops this event.
            val callId = o.optString("callId"); if (callId.isEmpty()) return@on
            serverListener?.onEnded(callId, o.optString("reason", "ended"))
        }

        client.on("call:busy") { o ->
            // No callId check is made here; the message is forwarded as it is, even when empty.
            serverListener?.onBusy(o.optString("message"))
        }

        // Participant roster events go to CallController (joined, left, removed) or refresh the
        // session (updated).
        client.on("call:participant:joined", ParticipantJoinedListener)
        client.on("call:participant:updated", ParticipantUpdatedListener)
        client.on("call:participant:left", ParticipantLeftListener)
        client.on("call:participant:removed", ParticipantRemovedListener)

        client.on("call:share:state") { o ->
            val callId = o.optString("callId")
            // An empty callId is forwarded unchanged, because this handler does no callId check.
            serverListener?.onShareState(callId, o.optString("sharerUserId").ifEmpty { null },
                o.optInt("sharerUid", 0))
        }
        client.on("call:hand:state") { o ->
            val callId = o.optString("callId")
            // raised defaults to false, so a malformed push reads as a lowered hand.
            serverListener?.onHandState(callId, o.optString("userId"), o.optBoolean("raised", false))
        }

        // In-call chat + reactions.
        client.on("call:message:new") { o ->
            // Every object payload is forwarded; field validation is left to CallMessage.fromJson.
            serverListener?.onCallMessage(CallMessage.fromJson(o))
        }
        client.on("call:reaction:new") { o ->
            // userId and emoji become empty strings when they are missing and are still forwarded.
            serverListener?.onReaction(o.optString("userId"), o.optString("emoji"))
        }

        // call:error is accepted and ignored.
        client.on("call:error") { _ -> }

        // Reached only on the first registration after startup or after a disconnect.
        Logger.d(TAG, "server listeners registered")
    }

    // -- helpers -------------------------------------------------------------

    private fun idPayload(callId: String): JSONObject = JSONObject().put("callId", callId)

    /**
     * token, uid, channel and callId come from the top level of the ack; snapshot is built from
     * its session object.
     */
    data class TokenResult(
        val token: String,
        val uid: Int,
        val channel: String,
        val callId: String,
        val snapshot: CallSnapshot,
    )

    /**
     * Unlike TokenResult, this has no snapshot and no callId.
     */
    data class ShareToken(val token: String, val uid: Int, val channel: String)

    data class AddResult(val userId: String, val status: String)

    /**
     * Carries the ack's message text, or "error" when the ack has none.
     */
    class SignalingError(message: String) : Exception(message)

    internal fun parseToken(ack: JSONObject): Result<TokenResult> {
        // The ack is copied by a toString round-trip, so replacing the token with "<redacted>"
        // changes only the logged copy and not the ack used below.
        Logger.d(TAG, "backend ack: ${JSONObject(ack.toString()).apply { if (has("token")) put("token", "<redacted>") }}")
        if (ack.optString("status") != "success") return Result.failure(SignalingError(ack.optString("message", "error")))
        // A success status is not enough on its own; the ack must also contain a session object.
        val sessionObj = ack.optJSONObject("session")
            ?: return Result.failure(SignalingError("ack missing session"))

        // token/uid/channel/callId are read from the top level of the ack.
        val token = ack.optString("token")
        // hasUid separates a missing uid from a real 0, and it only affects the log text.
        val hasUid = ack.has("uid")
        val uid = ack.optInt("uid", 0)
        val hasChannel = ack.optString("channel").isNotBlank()
        // A blank channel falls back to callId; for example, {channel:"", callId:"c1"} gives
        // channel "c1".
        val channel = ack.optString("channel").ifBlank { ack.optString("callId") }
        // callId is an empty string when the ack omits it; no check rejects that.
        val callId = ack.optString("callId")

        // Diagnostic: surface the backend token material without the token itself.
        Logger.d(
            TAG,
            "backend join material → token=${if (token.isBlank()) "<BLANK>" else "len=${token.length}"}" +
                " uid=$uid${if (!hasUid) " (MISSING in ack → defaulted to 0)" else ""}" +
                " channel='$channel'${if (!hasChannel) " (channel MISSING → fell back to callId)" else ""}" +
                " callId='$callId'",
        )

        return Result.success(TokenResult(
            token = token, uid = uid, channel = channel, callId = callId,
            snapshot = CallSnapshot.fromJson(sessionObj),
        ))
    }

    internal fun parseShare(ack: JSONObject): Result<ShareToken> {
        // Unlike parseToken, this requires no session, applies no channel fallback to callId and
        // logs nothing.
        if (ack.optString("status") != "success") return Result.failure(SignalingError(ack.optString("message", "error")))
        return Result.success(ShareToken(
            token = ack.optString("token"), uid = ack.optInt("uid", 0),
            channel = ack.optString("channel"),
        ))
    }

    /**
     * Only status is examined; any other fields in the ack are ignored.
     */
    internal fun parseOk(ack: JSONObject): Result<Unit> =
        if (ack.optString("status") == "success") Result.success(Unit)
        else Result.failure(SignalingError(ack.optString("message", "error")))
}
