/*
 * Wraps one Agora RtcEngine for a call or a stream. The engine is created on the first join, after
 * AgoraOwnership's resolver has been asked to release any engine held elsewhere in the process.
 * join enters the channel as broadcaster (publish) or audience; the engine's callbacks then set
 * channel and uid and keep remoteUids, calling onRemoteUsersChanged on the engine's thread. Video
 * views are SurfaceViews mounted by bindVideo; a screen share is published on a second connection
 * under the share token's uid. release leaves and destroys the engine.
 */
package com.dalrato.agrocom.call.media

import android.content.Context
import android.view.SurfaceView
import android.view.ViewGroup
import com.dalrato.agrocom.call.signaling.CallSignaling
import com.dalrato.agrocom.call.util.Logger
import io.agora.rtc2.ChannelMediaOptions
import io.agora.rtc2.Constants
import io.agora.rtc2.IRtcEngineEventHandler
import io.agora.rtc2.RtcConnection
import io.agora.rtc2.RtcEngine
import io.agora.rtc2.RtcEngineConfig
import io.agora.rtc2.RtcEngineEx
import io.agora.rtc2.ScreenCaptureParameters
import io.agora.rtc2.video.VideoCanvas
import java.util.concurrent.ConcurrentHashMap

class AgoraEngine(context: Context, private val appId: String) {

    private companion object {
        const val TAG = "AgoraEngine"
    }

    private val appContext = context.applicationContext
    @Volatile private var rtc: RtcEngineEx? = null
    private var shareConn: RtcConnection? = null
    // Channel asked for by join, null after leave: callbacks of an earlier session are dropped.
    @Volatile private var target: String? = null
    private val remotes = ConcurrentHashMap.newKeySet<Int>()

    /** The channel once the engine reported the join. */
    @Volatile var channel: String? = null
        private set
    @Volatile var uid: Int = 0
        private set

    /** Remote users currently in the channel (hosts only; audience members are not reported). */
    val remoteUids: Set<Int> get() = remotes.toSet()

    /** Called on the engine's thread whenever remoteUids changes. */
    @Volatile var onRemoteUsersChanged: (() -> Unit)? = null

    private val handler = object : IRtcEngineEventHandler() {
        override fun onJoinChannelSuccess(channel: String?, uid: Int, elapsed: Int) {
            if (channel != target) return
            Logger.d(TAG, "joined $channel as $uid")
            this@AgoraEngine.uid = uid
            this@AgoraEngine.channel = channel
        }

        override fun onUserJoined(uid: Int, elapsed: Int) {
            if (target == null || !remotes.add(uid)) return
            Logger.d(TAG, "remote $uid joined")
            onRemoteUsersChanged?.invoke()
        }

        override fun onUserOffline(uid: Int, reason: Int) {
            if (!remotes.remove(uid)) return
            Logger.d(TAG, "remote $uid left (reason=$reason)")
            onRemoteUsersChanged?.invoke()
        }
    }

    private val shareHandler = object : IRtcEngineEventHandler() {
        override fun onJoinChannelSuccess(channel: String?, uid: Int, elapsed: Int) =
            Logger.d(TAG, "share joined $channel as $uid")
    }

    fun join(token: String, channel: String, uid: Int, video: Boolean, publish: Boolean = true) {
        val engine = rtc ?: create() ?: return
        target = channel
        if (video) engine.enableVideo()
        engine.enableLocalVideo(video && publish)
        val options = ChannelMediaOptions().apply {
            channelProfile = Constants.CHANNEL_PROFILE_LIVE_BROADCASTING
            clientRoleType = if (publish) Constants.CLIENT_ROLE_BROADCASTER else Constants.CLIENT_ROLE_AUDIENCE
            publishMicrophoneTrack = publish
            // Camera frames only flow while local video is enabled, so setVideo can turn it on later.
            publishCameraTrack = publish
            autoSubscribeAudio = true
            autoSubscribeVideo = true
        }
        val rc = engine.joinChannel(token, channel, uid, options)
        Logger.d(TAG, "join $channel uid=$uid video=$video publish=$publish rc=$rc")
    }

    fun leave() {
        val engine = rtc ?: return
        stopShare()
        engine.leaveChannel()
        target = null
        channel = null
        uid = 0
        remotes.clear()
        Logger.d(TAG, "leave")
    }

    fun setMuted(muted: Boolean) {
        rtc?.muteLocalAudioStream(muted)
    }

    fun setVideo(enabled: Boolean) {
        val engine = rtc ?: return
        if (enabled) engine.enableVideo()
        engine.enableLocalVideo(enabled)
    }

    fun setSpeaker(on: Boolean) {
        rtc?.setEnableSpeakerphone(on)
    }

    /** Adds a video view filling [container] and renders [uid]'s video (or the local camera) into it. */
    fun bindVideo(uid: Int, container: ViewGroup, local: Boolean) {
        val view = SurfaceView(container.context)
        container.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        val canvas = VideoCanvas(view, VideoCanvas.RENDER_MODE_HIDDEN, uid)
        if (local) rtc?.setupLocalVideo(canvas) else rtc?.setupRemoteVideo(canvas)
    }

    /** Captures the screen and publishes it on a second connection as [share]'s uid. */
    fun startShare(share: CallSignaling.ShareToken) {
        val engine = rtc ?: return
        engine.startScreenCapture(ScreenCaptureParameters().apply { captureVideo = true })
        val conn = RtcConnection(share.channel, share.uid)
        val options = ChannelMediaOptions().apply {
            channelProfile = Constants.CHANNEL_PROFILE_LIVE_BROADCASTING
            clientRoleType = Constants.CLIENT_ROLE_BROADCASTER
            publishScreenCaptureVideo = true
            publishCameraTrack = false
            publishMicrophoneTrack = false
            autoSubscribeAudio = false
            autoSubscribeVideo = false
        }
        shareConn = conn
        val rc = engine.joinChannelEx(share.token, conn, options, shareHandler)
        Logger.d(TAG, "startShare ${share.channel} uid=${share.uid} rc=$rc")
    }

    fun stopShare() {
        val conn = shareConn ?: return
        shareConn = null
        rtc?.leaveChannelEx(conn)
        rtc?.stopScreenCapture()
        Logger.d(TAG, "stopShare")
    }

    fun release() {
        if (rtc == null) return
        leave()
        RtcEngine.destroy()
        rtc = null
        Logger.d(TAG, "release")
    }

    private fun create(): RtcEngineEx? {
        val released = AgoraOwnership.resolver?.releaseForeignEngine()
        val config = RtcEngineConfig().apply {
            mContext = appContext
            mAppId = appId
            mEventHandler = handler
        }
        return runCatching { RtcEngine.create(config) as RtcEngineEx }
            .onSuccess { rtc = it; Logger.d(TAG, "engine created (foreign released=$released)") }
            .onFailure { Logger.e(TAG, "engine create failed: $it") }
            .getOrNull()
    }
}
