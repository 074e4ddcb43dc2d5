/*
 * Wraps one shared socket client in a stream signaling API: each outgoing stream operation is a
 * named event with a JSON payload keyed by streamId, and its ack is turned into a Result for the
 * caller. Token-bearing acks (start, golive, join) go through parseToken, and the plain ones go
 * through parseOk. Server push events are wired up once per connection in registerServerListeners
 * after connect reports ready. Room state (snapshots, stats, comments, reactions, cohosts, kicks)
 * is pushed into StreamController, while promotion, kick and end are also passed to whichever
 * serverListener is set at the time the event arrives.
 */
package com.dalrato.agrocom.call.signaling

import com.dalrato.agrocom.call.domain.StreamComment
import com.dalrato.agrocom.call.domain.StreamPerson
import com.dalrato.agrocom.call.domain.StreamSnapshot
import com.dalrato.agrocom.call.domain.StreamViewer
import com.dalrato.agrocom.call.engine.StreamController
import com.dalrato.agrocom.call.util.Logger
import org.json.JSONArray
import org.json.JSONObject

/**
 * Live-stream signaling facade: a single app-scoped [SocketClient] shared
 * across every stream surface. All stream ops are socket acks.
 *
 * Server push events are routed to the [StreamController] singleton.
 * Cohost promotion, kick and end-of-stream signals are also exposed
 * through [ServerListener].
 */
object StreamSignaling {
    private const val TAG = "StreamSignaling"

    /**
     * The only client instance; every method here, and every surface that uses this object, emits
     * and listens on this same connection.
     */
    private val client = SocketClient()

    /**
     * Every method has an empty default body, so an implementer overrides only the signals it
     * cares about.
     */
    interface ServerListener {
        /** The server promoted this user to cohost, with the [token] / [uid] for [channel]. */
        fun onCohostPromoted(streamId: String, token: String, uid: Int, channel: String) {}
        /** This user was removed from the stream. */
        fun onKicked(reason: String) {}
        /** The stream ended. */
        fun onEnded(streamId: String, reason: String) {}
    }

    /**
     * Read inside socket event handlers, so it is volatile; replacing it changes who gets the next
     * signal, and a null value just drops that signal.
     */
    @Volatile
    var serverListener: ServerListener? = null

    /** Payload of a token-bearing ack — start/golive/join. */
    data class TokenResult(
        val token: String,
        val uid: Int,
        val channel: String,
        val streamId: String,
        val cdnPlaybackUrl: String?,
        val snapshot: StreamSnapshot,
    )

    /**
     * Carries the ack's message text, or a fixed text when the ack is missing its message or
     * session.
     */
    class SignalingError(message: String) : Exception(message)

    val isConnected: Boolean
        get() = client.isConnected

    /**
     * The server listeners are registered before onReady runs, so a caller that starts or joins a
     * stream from onReady already has its push handlers in place.
     */
    fun connect(baseUrl: String, token: String, onReady: () -> Unit, onError: (String) -> Unit) {
        client.connect(baseUrl, token, {
            registerServerListeners()
            onReady()
        }, onError)
    }

    /**
     * Clearing the flag first lets the next connect register the push handlers again.
     */
    fun disconnect() {
        listenersRegistered = false
        client.disconnect()
    }

    // ── Lifecycle acks ──
    fun start(
        title: String?,
        visibility: String?,
        scheduledAt: Long?,
        memberIds: List<String>?,
        cb: (Result<TokenResult>) -> Unit,
    ) {
        // Only non-blank or non-empty optional fields are put in the payload, so the server sees a
        // missing key rather than an empty value.
        val payload = JSONObject().apply {
            if (!title.isNullOrBlank()) put("title", title)
            if (!visibility.isNullOrBlank()) put("visibility", visibility)
            // A scheduledAt of 0 or a negative value is left out, just like null.
            if (scheduledAt != null && scheduledAt > 0) put("scheduledAt", scheduledAt)
            if (!memberIds.isNullOrEmpty()) put("memberIds", JSONArray(memberIds))
        }
        client.emit("stream:start", payload) { ack -> cb(parseToken(ack)) }
    }

    fun golive(streamId: String, cb: (Result<TokenResult>) -> Unit) {
        client.emit("stream:golive", idPayload(streamId)) { ack -> cb(parseToken(ack)) }
    }

    fun join(streamId: String, shareToken: String?, cb: (Result<TokenResult>) -> Unit) {
        val payload = idPayload(streamId).apply {
            if (!shareToken.isNullOrBlank()) put("shareToken", shareToken)
        }
        client.emit("stream:join", payload) { ack -> cb(parseToken(ack)) }
    }

    fun leave(streamId: String, cb: (Result<Unit>) -> Unit = {}) {
        client.emit("stream:leave", idPayload(streamId)) { ack -> cb(parseOk(ack)) }
    }

    fun end(streamId: String, cb: (Result<Unit>) -> Unit = {}) {
        client.emit("stream:end", idPayload(streamId)) { ack -> cb(parseOk(ack)) }
    }

    /**
     * Fire-and-forget: the ack is ignored, and any resulting state arrives through the
     * stream:session:state push.
     */
    fun requestSession(streamId: String) {
        client.emit("stream:session", idPayload(streamId)) { }
    }

    fun addMembers(streamId: String, memberIds: List<String>, cb: (Result<Unit>) -> Unit = {}) {
        client.emit("stream:member:add", idPayload(streamId).put("memberIds", JSONArray(memberIds))) { ack -> cb(parseOk(ack)) }
    }

    fun removeMember(streamId: String, targetId: String, cb: (Result<Unit>) -> Unit = {}) {
        client.emit("stream:member:remove", idPayload(streamId).put("targetId", targetId)) { ack -> cb(parseOk(ack)) }
    }

    fun promoteCohost(streamId: String, targetId: String, cb: (Result<Unit>) -> Unit = {}) {
        client.emit("stream:cohost:promote", idPayload(streamId).put("targetId", targetId)) { ack -> cb(parseOk(ack)) }
    }

    fun mute(streamId: String, targetId: String, muted: Boolean, cb: (Result<Unit>) -> Unit = {}) {
        client.emit("stream:mute", idPayload(streamId).put("targetId", targetId).put("muted", muted)) { ack -> cb(parseOk(ack)) }
    }

    fun ban(streamId: String, targetId: String, cb: (Result<Unit>) -> Unit = {}) {
        client.emit("stream:ban", idPayload(streamId).put("targetId", targetId)) { ack -> cb(parseOk(ack)) }
    }

    fun comment(streamId: String, text: String, cb: (Result<Unit>) -> Unit = {}) {
        client.emit("stream:comment", idPayload(streamId).put("text", text)) { ack -> cb(parseOk(ack)) }
    }

    fun react(streamId: String, emoji: String, cb: (Result<Unit>) -> Unit = {}) {
        client.emit("stream:reaction", idPayload(streamId).put("emoji", emoji)) { ack -> cb(parseOk(ack)) }
    }

    /**
     * Like requestSession, the ack is discarded, so a failed heartbeat is never reported to the
     * caller.
     */
    fun heartbeat(streamId: String) {
        client.emit("stream:heartbeat", idPayload(streamId)) { }
    }

    // ── Server push listeners ──
    @Volatile
    private var listenersRegistered = false

    /** Registers the server push handlers once per connection. */
    internal fun registerServerListeners() {
        // The guard makes repeated onReady callbacks register the handlers only once, until
        // disconnect clears the flag.
        if (listenersRegistered) return
        listenersRegistered = true
        client.on("stream:session:state") { obj ->
            StreamController.applySnapshot(StreamSnapshot.fromJson(obj))
        }
        client.on("stream:stats") { obj ->
            StreamController.applyStats(
                viewerCount = obj.optInt("viewerCount", 0),
                recentViewers = toViewers(obj.optJSONArray("recentViewers")),
            )
        }
        // A push without a comment object is ignored and never reaches the controller.
        client.on("stream:comment:new") { obj ->
            val c = obj.optJSONObject("comment") ?: return@on
            StreamController.addComment(StreamComment.fromJson(c))
        }
        client.on("stream:reaction:new") { obj ->
            StreamController.emitReaction(
                userId = obj.optString("userId"),
                emoji = obj.optString("emoji"),
            )
        }
        client.on("stream:cohost:state") { obj ->
            val arr = obj.optJSONArray("cohosts")
            // When cohosts is absent the range is 0 until 0 and stays empty, so arr!! is only
            // reached when arr is non-null.
            val cohosts = (0 until (arr?.length() ?: 0)).map {
                StreamPerson.fromJson(arr!!.getJSONObject(it))
            }
            StreamController.applyCohosts(cohosts)
        }
        client.on("stream:cohost:promoted") { obj ->
            serverListener?.onCohostPromoted(
                streamId = obj.optString("streamId"),
                token = obj.optString("token"),
                uid = obj.optInt("uid", 0),
                channel = obj.optString("channel"),
            )
        }
        client.on("stream:member:muted") { obj ->
            Logger.d(TAG,
                "member muted ${obj.optString("targetId")}=${obj.optBoolean("muted")}")
        }
        // A kick with no reason is reported as "removed"; the controller is told first, and then
        // the listener gets the same reason.
        client.on("stream:kicked") { obj ->
            val reason = obj.optString("reason", "removed")
            StreamController.emitKicked(reason)
            serverListener?.onKicked(reason)
        }
        // Unlike a kick, end of stream goes only to serverListener and not to StreamController,
        // with "ended" as the default reason.
        client.on("stream:ended") { obj ->
            serverListener?.onEnded(obj.optString("streamId"), obj.optString("reason", "ended"))
        }
        client.on("stream:error") { obj ->
            Logger.e(TAG, "server stream:error ${obj.optString("message")}")
        }
        Logger.d(TAG, "stream server listeners registered")
    }

    // ── helpers ──
    private fun idPayload(streamId: String): JSONObject = JSONObject().put("streamId", streamId)

    /** Parses a JSON array of viewers; null yields an empty list. */
    internal fun toViewers(array: JSONArray?): List<StreamViewer> {
        // Null gives an empty list; each element must be a JSON object, or getJSONObject throws.
        if (array == null) return emptyList()
        return (0 until array.length()).map {
            StreamViewer.fromJson(array.getJSONObject(it))
        }
    }

    private fun parseToken(ack: JSONObject): Result<TokenResult> {
        // A missing status reads as an empty string, so any ack without status "success" fails,
        // with "error" when no message is present.
        if (ack.optString("status") != "success") {
            return Result.failure(SignalingError(ack.optString("message", "error")))
        }
        // A successful ack without a session object still fails, because the snapshot cannot be
        // built without it.
        val session = ack.optJSONObject("session")
            ?: return Result.failure(SignalingError("ack missing session"))
        val token = ack.optString("token")
        val uid = ack.optInt("uid", 0)
        // A blank channel falls back to the stream id: channel "" with streamId "abc" gives
        // channel "abc".
        val channel = ack.optString("channel").ifBlank { ack.optString("streamId") }
        val streamId = ack.optString("streamId")
        // An explicit JSON null, a missing key or a blank string all become null, and only a
        // non-blank URL is kept.
        val cdn = if (ack.isNull("cdnPlaybackUrl")) null else ack.optString("cdnPlaybackUrl").ifBlank { null }
        return Result.success(
            TokenResult(
                token = token,
                uid = uid,
                channel = channel,
                streamId = streamId,
                cdnPlaybackUrl = cdn,
                snapshot = StreamSnapshot.fromJson(session),
            ),
        )
    }

    /**
     * Used for every ack that carries no payload; it applies the same status and message rules as
     * parseToken.
     */
    private fun parseOk(ack: JSONObject): Result<Unit> =
        if (ack.optString("status") == "success") Result.success(Unit)
        else Result.failure(SignalingError(ack.optString("message", "error")))
}
