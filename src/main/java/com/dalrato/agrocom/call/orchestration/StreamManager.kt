/*
 * Runs live streams by joining the parts: it connects StreamSignaling the way CallManager connects
 * CallSignaling, puts each token result's snapshot into StreamController, joins the stream's
 * channel through AgoraEngine (publishing when this user's role publishes), keeps MBPStreamService
 * running while this user is live, and opens StreamActivity. As StreamSignaling's server listener
 * it publishes on a cohost promotion and tears down when kicked or when the stream ends.
 */
package com.dalrato.agrocom.call.orchestration

import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.dalrato.agrocom.call.config.ManifestConfig
import com.dalrato.agrocom.call.domain.StreamSnapshot
import com.dalrato.agrocom.call.domain.StreamState
import com.dalrato.agrocom.call.engine.StreamController
import com.dalrato.agrocom.call.init.SdkContext
import com.dalrato.agrocom.call.media.AgoraEngine
import com.dalrato.agrocom.call.net.CallRestClient
import com.dalrato.agrocom.call.service.MBPStreamService
import com.dalrato.agrocom.call.signaling.StreamSignaling
import com.dalrato.agrocom.call.ui.StreamActivity
import com.dalrato.agrocom.call.util.JwtUtil
import com.dalrato.agrocom.call.util.Logger
import java.util.concurrent.Executors

/**
 * A single process-wide object. It becomes StreamSignaling's serverListener only inside connect,
 * so kick, end and cohost-promotion notices reach it only after a start, join or go-live has run
 * at least once.
 */
object StreamManager : StreamSignaling.ServerListener {
    private const val TAG = "StreamManager"

    /** What start, join and go-live deliver to the host app. */
    data class StreamSnapshotResult(val snapshot: StreamSnapshot)

    /**
     * Signaling callbacks post media joins and teardowns here, so AgoraEngine is created, joined
     * and released on the main thread in those paths.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * One background thread runs connect's setup, so overlapping start, join and go-live calls set
     * up signaling one after another, in call order.
     */
    private val io = Executors.newSingleThreadExecutor()

    /**
     * Set lazily by joinMedia and cleared by teardown; null means no media session exists. It is
     * volatile so readers on other threads see the latest engine.
     */
    @Volatile var agora: AgoraEngine? = null
        private set

    /**
     * All three entry points share one path: connect, send the request, then let entered(cb) turn
     * the token reply into a snapshot result.
     */
    fun startStream(
        title: String?, visibility: String?, scheduledAt: Long?, memberIds: List<String>?,
        cb: (Result<StreamSnapshotResult>) -> Unit,
    ) = connect(cb) { StreamSignaling.start(title, visibility, scheduledAt, memberIds, entered(cb)) }

    fun joinStream(streamId: String, shareToken: String?, cb: (Result<StreamSnapshotResult>) -> Unit) =
        connect(cb) { StreamSignaling.join(streamId, shareToken, entered(cb)) }

    fun goLiveStream(streamId: String, cb: (Result<StreamSnapshotResult>) -> Unit) =
        connect(cb) { StreamSignaling.golive(streamId, entered(cb)) }

    /** Join [streamId] and show it in StreamActivity. */
    fun openStream(streamId: String, cb: (Result<Unit>) -> Unit) = joinStream(streamId, null) { r ->
        r.onSuccess {
            // The screen opens only after a successful join. NEW_TASK lets a non-Activity context
            // start the activity.
            SdkContext.get()?.let { ctx ->
                ctx.startActivity(Intent(ctx, StreamActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
        // The snapshot is dropped here. A failed join still reaches cb unchanged, but it opens no
        // screen.
        cb(r.map { })
    }

    /**
     * Does nothing when no stream is current. The id is read first because teardown's last step
     * passes the same streamId to StreamController.finish.
     */
    fun leave() {
        val id = StreamController.streamId ?: return
        StreamSignaling.leave(id)
        teardown("left")
    }

    /**
     * Same order as leave, but the reason handed to finish is "ended".
     */
    fun end() {
        val id = StreamController.streamId ?: return
        StreamSignaling.end(id)
        teardown("ended")
    }

    /**
     * This and the two moderation calls below are skipped silently when no stream is current.
     */
    fun ban(userId: String) {
        StreamController.streamId?.let { StreamSignaling.ban(it, userId) }
    }

    fun muteCommenter(userId: String, muted: Boolean) {
        StreamController.streamId?.let { StreamSignaling.mute(it, userId, muted) }
    }

    fun promoteCohost(userId: String) {
        StreamController.streamId?.let { StreamSignaling.promoteCohost(it, userId) }
    }

    /**
     * Fails cb with IllegalStateException when there is no SDK context or no bearer token.
     * Otherwise it stores the user id decoded from the token and registers this object as listener
     * before connecting.
     */
    private fun <T> connect(cb: (Result<T>) -> Unit, onReady: () -> Unit) {
        io.execute {
            val ctx = SdkContext.get() ?: return@execute cb(Result.failure(IllegalStateException("SDK context unavailable")))
            val token = CallRestClient.bearer() ?: return@execute cb(Result.failure(IllegalStateException("not authenticated")))
            StreamController.myUserId = JwtUtil.userId(token)
            StreamSignaling.serverListener = this
            val baseUrl = ManifestConfig.load(ctx).apiBaseUrl
            // A connection failure in either connect call reaches the caller's cb as a
            // SignalingError carrying the server's text.
            val onError: (String) -> Unit = { cb(Result.failure(StreamSignaling.SignalingError(it))) }
            // As in CallManager: the first connect's callback reruns on reconnects, so the
            // operation goes in the second, which runs once.
            StreamSignaling.connect(baseUrl, token, {}, onError)
            StreamSignaling.connect(baseUrl, token, onReady, onError)
        }
    }

    /**
     * Builds the reply callback for StreamSignaling. The snapshot goes into StreamController
     * before cb runs, so the host sees a controller that already holds the new state.
     */
    private fun entered(cb: (Result<StreamSnapshotResult>) -> Unit): (Result<StreamSignaling.TokenResult>) -> Unit = { r ->
        r.onSuccess { tr ->
            StreamController.applySnapshot(tr.snapshot)
            // A stream that is not yet LIVE only stores its snapshot, and media waits for a later
            // reply that reports LIVE. The role's publishes flag decides whether this user sends
            // media.
            if (tr.snapshot.state == StreamState.LIVE) {
                main.post { joinMedia(tr.token, tr.channel, tr.uid, tr.snapshot.yourRole.publishes) }
            }
        }
        r.onFailure { Logger.e(TAG, "stream request failed: ${it.message}") }
        cb(r.map { StreamSnapshotResult(it.snapshot) })
    }

    /**
     * One engine is reused across joins. leave() drops any earlier channel first, so a cohost
     * promotion switches this engine from viewing to publishing.
     */
    private fun joinMedia(token: String, channel: String, uid: Int, publish: Boolean) {
        val ctx = SdkContext.get() ?: return
        val engine = agora ?: AgoraEngine(ctx, ManifestConfig.load(ctx).agoraAppId).also { agora = it }
        engine.leave()
        engine.join(token, channel, uid, video = true, publish = publish)
        // Only publishers start the foreground service; viewers never do.
        if (publish) MBPStreamService.start(ctx)
    }

    /**
     * Undoes a session in a fixed order: release media, stop the service, then finish the
     * controller's stream. Both the engine and the streamId are null-checked.
     */
    private fun teardown(reason: String) {
        agora?.release()
        agora = null
        SdkContext.get()?.let { MBPStreamService.stop(it) }
        StreamController.streamId?.let { StreamController.finish(it, reason) }
    }

    /**
     * The publishing join is posted while the session request goes out at once, so the refreshed
     * snapshot may arrive before or after the media join.
     */
    override fun onCohostPromoted(streamId: String, token: String, uid: Int, channel: String) {
        Logger.d(TAG, "promoted to cohost in $streamId")
        main.post { joinMedia(token, channel, uid, publish = true) }
        StreamSignaling.requestSession(streamId)
    }

    /**
     * A kick carries no stream id, so it tears down whatever stream is current.
     */
    override fun onKicked(reason: String) {
        main.post { teardown(reason) }
    }

    /**
     * The id check ignores end notices for any stream other than the current one.
     */
    override fun onEnded(streamId: String, reason: String) {
        main.post { if (StreamController.streamId == streamId) teardown(reason) }
    }
}
