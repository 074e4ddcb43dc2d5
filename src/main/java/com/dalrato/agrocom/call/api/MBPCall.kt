/*
 * Public facade for the call SDK: it stores auth tokens, binds or unbinds the device identity, and
 * checks preconditions before passing call and stream requests to CallManager and StreamManager.
 * Token setters and a successful bind notify CallManager, so it can connect once some credential
 * exists. Calls and stream actions pass the same gate first: a bound device or a stored bearer
 * token, an available SdkContext, and a manifest config that loads as valid. Bind and unbind block
 * on the network, so they run on new background threads, while the other methods run on the
 * caller's thread.
 */
package com.dalrato.agrocom.call.api

import com.dalrato.agrocom.call.config.ManifestConfig
import com.dalrato.agrocom.call.domain.CallScope
import com.dalrato.agrocom.call.domain.CallType
import com.dalrato.agrocom.call.init.SdkContext
import com.dalrato.agrocom.call.logging.RemoteLogEmitter
import com.dalrato.agrocom.call.orchestration.StreamManager
import com.dalrato.agrocom.call.session.AuthTokenStore
import com.dalrato.agrocom.call.util.Logger

/**
 * Public entry point of the call SDK.
 */
object MBPCall {
    /**
     * Tag passed to every Logger call in this object, so its log lines can be filtered together.
     */
    private const val TAG = "MBPCall"

    /**
     * Enable/disable remote log shipping.
     */
    fun setRemoteLoggingEnabled(enabled: Boolean) {
        // Only the emitter's switch is changed here, and the log line below is written after the
        // switch takes effect.
        RemoteLogEmitter.enabled = enabled
        Logger.d(TAG, "remote logging ${if (enabled) "enabled" else "disabled"}")
    }

    /**
     * Store the host-app bearer token. A non-blank token notifies the call manager that auth is ready.
     */
    fun setAuthToken(token: String) {
        // A blank token is still stored, but it does not notify CallManager, so a blank value
        // never starts a connection.
        AuthTokenStore.set(token)
        Logger.d(TAG, "auth token set (len=${token.length})")
        if (token.isNotBlank()) com.dalrato.agrocom.call.orchestration
            .CallManager.onAuthReady(token)
    }

    /** Store an access/refresh bearer pair. */
    fun setAuthTokens(access: String, refresh: String) {
        // Both values are stored, but only the access token decides whether CallManager is told
        // that auth is ready.
        AuthTokenStore.setTokens(access, refresh)
        Logger.d(TAG, "auth tokens set (access len=${access.length}, refresh len=${refresh.length})")
        if (access.isNotBlank()) com.dalrato.agrocom.call.orchestration
            .CallManager.onAuthReady(access)
    }

    /** Currently stored bearer pair (access, refresh). */
    fun authTokens(): Pair<String, String> = AuthTokenStore.token.orEmpty() to AuthTokenStore.refreshToken.orEmpty()

    /** Forget the stored auth token (e.g. on host-app logout). */
    fun clearAuth() {
        // Only the bearer token is cleared, and CallManager is not notified. A bound device
        // identity remains, so startCall and the stream methods still pass their auth gate
        // afterwards.
        AuthTokenStore.clear()
        Logger.d(TAG, "auth cleared")
    }

    /**
     * Bind this device with the given code on a background thread and connect on success.
     * The result is delivered to [cb] (true = bound & connecting).
     */
    fun bindDevice(code: String, cb: (Boolean) -> Unit = {}) {
        // RtcAuthClient.bind runs on a new thread, so cb runs on that background thread and not on
        // the caller's thread.
        Thread {
            val ok = com.dalrato.agrocom.call.net.RtcAuthClient.bind(code)
            if (ok) {
                Logger.d(TAG, "device bound; connecting")
                // Connecting starts only after a successful bind, so a failed code never reaches
                // CallManager.
                com.dalrato.agrocom.call.orchestration.CallManager.onRtcReady()
            } else {
                Logger.e(TAG, "device bind failed")
            }
            // cb runs for success and failure alike, so callers always get exactly one result per
            // bind attempt.
            cb(ok)
        }.start()
    }

    /** True once a device identity is stored. */
    fun isBound(): Boolean = com.dalrato.agrocom.call.session.RtcCredentialStore.isBound()

    /** This device's stored device id. */
    fun deviceId(): String = com.dalrato.agrocom.call.session.RtcCredentialStore.getDeviceId()

    /**
     * Unbind this device: revoke it on the server and clear the stored device identity.
     */
    fun unbind() {
        // Revoking runs first, while the stored identity still exists, and local state is cleared
        // afterwards. No callback exists, so callers cannot tell when unbinding has finished.
        Thread {
            com.dalrato.agrocom.call.net.RtcAuthClient.revokeSelf()
            com.dalrato.agrocom.call.session.RtcCredentialStore.clear()
            com.dalrato.agrocom.call.net.RtcAuthClient.clear()
            Logger.d(TAG, "device unbound")
        }.start()
    }

    /**
     * Re-connect using the stored device identity. No-op if not bound.
     */
    fun connectIfBound() {
        // Only a stored device identity is checked here, so a bearer token alone never triggers
        // onRtcReady through this path.
        if (com.dalrato.agrocom.call.session.RtcCredentialStore.isBound()) {
            com.dalrato.agrocom.call.orchestration.CallManager.onRtcReady()
        }
    }

    /**
     * Place an outgoing call. Requires a bound device or a stored auth token, a non-blank
     * [targetId], an SDK context and a valid manifest config.
     */
    fun startCall(
        type: CallType,
        scope: CallScope,
        targetId: String,
        calleeName: String = "",
        calleeAvatar: String = "",
    ) {
        // Auth gate: either a bound device identity or a stored bearer token is required.
        if (!com.dalrato.agrocom.call.session.RtcCredentialStore.isBound() &&
            !com.dalrato.agrocom.call.session.AuthTokenStore.hasToken
        ) {
            // Each blocked case returns after logging, without a callback or exception, so the
            // host sees failures only in the log.
            Logger.e(TAG, "startCall blocked — not authenticated. Call bindDevice() (or setAuthToken()) first.")
            return
        }
        if (targetId.isBlank()) {
            Logger.e(TAG, "startCall blocked — targetId is required.")
            return
        }
        // A null context stops the call before the manifest check, because ManifestConfig.load
        // needs a context.
        val ctx = SdkContext.get()
        if (ctx == null) {
            Logger.e(TAG, "startCall blocked — SDK context unavailable.")
            return
        }
        // The manifest config is loaded again on every call rather than cached in this object.
        if (!ManifestConfig.load(ctx).isValid) {
            Logger.e(TAG, "startCall blocked — invalid manifest config (see ManifestConfig log).")
            return
        }
        Logger.d(TAG, "startCall type=$type scope=$scope targetId=$targetId")
        com.dalrato.agrocom.call.orchestration.CallManager.startOutgoing(
            type, scope, targetId, calleeName, calleeAvatar
        )
    }

    /** Host-start a stream. */
    fun startStream(
        title: String? = null,
        visibility: String? = null,
        scheduledAt: Long? = null,
        memberIds: List<String>? = null,
        cb: (Result<StreamManager.StreamSnapshotResult>) -> Unit = {},
    ) {
        // Stream methods report gate failures through cb as Result.failure, unlike startCall,
        // which only logs.
        if (!authReady()) {
            cb(Result.failure(IllegalStateException("not authenticated")))
            return
        }
        StreamManager.startStream(title, visibility, scheduledAt, memberIds, cb)
    }

    /**
     * Join a stream, optionally with a [shareToken]. The result carries the stream snapshot.
     */
    fun joinStream(
        streamId: String,
        shareToken: String? = null,
        cb: (Result<StreamManager.StreamSnapshotResult>) -> Unit = {},
    ) {
        if (!authReady()) {
            cb(Result.failure(IllegalStateException("not authenticated")))
            return
        }
        // The auth gate runs before this blank-id check, so an unauthenticated call with an empty
        // id fails as IllegalStateException, not IllegalArgumentException.
        if (streamId.isBlank()) {
            cb(Result.failure(IllegalArgumentException("streamId required")))
            return
        }
        StreamManager.joinStream(streamId, shareToken, cb)
    }

    /**
     * Open a stream.
     */
    fun openStream(
        streamId: String,
        cb: (Result<Unit>) -> Unit = {},
    ) {
        if (!authReady()) {
            cb(Result.failure(IllegalStateException("not authenticated")))
            return
        }
        if (streamId.isBlank()) {
            cb(Result.failure(IllegalArgumentException("streamId required")))
            return
        }
        StreamManager.openStream(streamId, cb)
    }

    /**
     * Take a stream live.
     */
    fun goLiveStream(
        streamId: String,
        cb: (Result<StreamManager.StreamSnapshotResult>) -> Unit = {},
    ) {
        if (!authReady()) {
            cb(Result.failure(IllegalStateException("not authenticated")))
            return
        }
        if (streamId.isBlank()) {
            cb(Result.failure(IllegalArgumentException("streamId required")))
            return
        }
        StreamManager.goLiveStream(streamId, cb)
    }

    /** Leave the current stream. */
    fun leaveStream() {
        // leaveStream and endStream skip authReady and forward directly to StreamManager.
        StreamManager.leave()
    }

    /** End the current stream. */
    fun endStream() {
        StreamManager.end()
    }

    /**
     * Same checks as the gate in startCall, but without the targetId check, for the stream
     * methods.
     */
    private fun authReady(): Boolean {
        if (!com.dalrato.agrocom.call.session.RtcCredentialStore.isBound() &&
            !com.dalrato.agrocom.call.session.AuthTokenStore.hasToken
        ) {
            Logger.e(TAG, "blocked — not authenticated. Call bindDevice() first.")
            return false
        }
        // A missing context returns false without a log line, unlike the other two failures in
        // this method.
        val ctx = SdkContext.get() ?: return false
        if (!ManifestConfig.load(ctx).isValid) {
            Logger.e(TAG, "blocked — invalid manifest config.")
            return false
        }
        // Reached only when all three checks pass. A valid manifest still says nothing about
        // whether the stored token is accepted by the server.
        return true
    }

    /**
     * Host hook for push payloads the SDK did not handle. `null` by default.
     */
    var onUnhandledPush: ((Map<String, String>) -> Unit)? = null
}
