/*
 * Runs a foreground service that owns one call notification and the ringing and call audio through
 * every call phase. Callers use the companion helpers, which put an action and callId into an
 * intent and start the service. onStartCommand first promotes the service to the foreground, then
 * dispatches to a phase handler that swaps the notification through promote and changes the audio.
 * An incoming ring arms a 45-second timeout on the main looper that cancels the call through
 * CallManager, and every later phase disarms it. Teardown, through stopSelfClean or onDestroy,
 * cancels the timeout, releases audio, leaves the foreground and clears the notification.
 */
package com.dalrato.agrocom.call.service

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person

import com.dalrato.agrocom.call.audio.CallAudioEngine
import com.dalrato.agrocom.call.domain.CallType
import com.dalrato.agrocom.call.engine.CallController
import com.dalrato.agrocom.call.notification.CallNotificationManager
import com.dalrato.agrocom.call.notification.MBPIncomingNotification
import com.dalrato.agrocom.call.orchestration.CallManager
import com.dalrato.agrocom.call.receiver.MBPCallReceiver
import com.dalrato.agrocom.call.ui.CallActivity
import com.dalrato.agrocom.call.util.Logger

/**
 * The single foreground-service + native-notification owner for every call phase:
 *   ringing (incoming/outgoing)  → system notification + ringtone
 *   connecting / active          → notification + call audio
 *   ended                        → notification dismissed + audio released
 */
class MBPCallService : Service() {

    /**
     * Created in onCreate, so handlers and teardown can rely on it; as a lateinit, any use before
     * onCreate would throw.
     */
    private lateinit var audio: CallAudioEngine
    private val main = Handler(Looper.getMainLooper())
    /**
     * Holds the pending auto-cancel for the current ring; it is non-null only between
     * armRingTimeout and cancelRingTimeout, which always resets it to null.
     */
    private var ringTimeout: Runnable? = null
    /** The notification last handed to promote, so a start that moves to no new phase keeps it. */
    private var shown: Notification? = null

    companion object {
        private const val TAG = "MBPCallService"
        /**
         * Every phase posts under this one id, so each startForeground call replaces the previous
         * notification instead of adding a second one.
         */
        private const val NOTIF_ID = 1101

        private const val ACTION_INCOMING = "MBP_CALL_INCOMING"
        private const val ACTION_OUTGOING = "MBP_CALL_OUTGOING"
        private const val ACTION_CONNECTING = "MBP_CALL_CONNECTING"
        private const val ACTION_ACTIVE = "MBP_CALL_ACTIVE"
        private const val ACTION_SILENCE = "MBP_CALL_SILENCE"
        private const val EXTRA_CALL_ID = "callId"

        // Auto-cancel an unanswered ring after this long.
        private const val RING_TIMEOUT_MS = 45_000L

        fun startIncoming(context: Context, callId: String) =
            send(context, ACTION_INCOMING, callId)

        /**
         * Sends an empty callId; the silence branch ignores it and only stops the ringtone.
         */
        fun silence(context: Context) = send(context, ACTION_SILENCE, "")

        fun startOutgoing(context: Context, callId: String) =
            send(context, ACTION_OUTGOING, callId)

        fun startConnecting(context: Context) = send(context, ACTION_CONNECTING, "")

        fun start(context: Context, callId: String) =
            send(context, ACTION_ACTIVE, callId)

        /**
         * Stops the service without a new start command, so cleanup happens in onDestroy.
         */
        fun stop(context: Context) {
            context.stopService(Intent(context, MBPCallService::class.java))
        }

        /**
         * On API 26+ startForegroundService obliges the service to call startForeground promptly,
         * which is why onStartCommand promotes before doing anything else.
         */
        private fun send(context: Context, action: String, callId: String) {
            val intent = Intent(context, MBPCallService::class.java).apply {
                this.action = action
                putExtra(EXTRA_CALL_ID, callId)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        audio = CallAudioEngine(applicationContext)
        CallNotificationManager.ensureChannels(applicationContext)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        val callId = intent?.getStringExtra(EXTRA_CALL_ID)
        Logger.d(TAG, "onStartCommand action=$action callId=$callId")

        // Enter the foreground before anything else; if that fails, stop cleanly
        // instead of waiting for the foreground-service timeout.
        if (!promote(shown ?: activeNotification())) {
            Logger.e(TAG, "could not enter foreground; stopping to avoid FGS timeout")
            CallNotificationManager.notifyDirect(applicationContext, NOTIF_ID, activeNotification())
            stopSelfClean()
            return START_NOT_STICKY
        }

        // Each phase handler below replaces the notification that was promoted above: the one
        // shown so far, or the placeholder active notification on the first start.
        when (action) {
            ACTION_INCOMING -> handleIncoming(callId)
            // Silencing leaves the notification and the ring timeout as they are; only the
            // ringtone stops.
            ACTION_SILENCE -> audio.stopRinging()
            ACTION_OUTGOING -> handleOutgoing()
            ACTION_CONNECTING -> handleConnecting()
            ACTION_ACTIVE -> handleActive()
            else -> {
                Logger.w(TAG, "unknown/empty action → stop")
                stopSelfClean()
            }
        }
        // With START_NOT_STICKY, a killed process does not bring the service back with a null
        // intent.
        return START_NOT_STICKY
    }

    // ── Phase handlers ───────────────────────────────────────────────────────

    private fun handleIncoming(callId: String?) {
        // A missing callId and a callId with no pending descriptor in CallManager both lead to the
        // stop path.
        val incoming = callId?.let { CallManager.pendingIncomingFor(it) }
        if (incoming == null) {
            Logger.w(TAG, "incoming with no pending descriptor → stop")
            promote(activeNotification()) // satisfy FGS contract before stopping
            stopSelfClean()
            return
        }
        promote(MBPIncomingNotification.build(applicationContext, incoming))
        audio.startIncomingRinging()
        // Example: a ring armed at t=0 calls CallManager.cancelIncoming at t=45 s, unless an
        // outgoing, connecting or active phase or a teardown cancels the timeout first.
        armRingTimeout(incoming.callId)
    }

    private fun handleOutgoing() {
        // Disarms any ring timeout left over from an incoming ring so it cannot cancel the call
        // later.
        cancelRingTimeout()
        promote(outgoingNotification())
        // Ringback tone while waiting for the remote side.
        audio.startOutgoingRinging()
    }

    private fun handleConnecting() {
        cancelRingTimeout()
        audio.stopRinging()
        // The connecting phase reuses the styled layout with its own status text and small icon.
        promote(styledCall("Connecting…", 17301648))
    }

    private fun handleActive() {
        cancelRingTimeout()
        // The audio handoff runs before the notification switches to the chronometer layout.
        audio.handoffToAgora()
        promote(activeNotification())
    }

    // ── Outgoing / connecting call notification ──────────────────────────────

    private fun outgoingNotification(): Notification =
        styledCall("Calling…", 17301650)

    /**
     * Shared by the outgoing and connecting phases. The title is the counterpart's full name, or
     * the status text when no counterpart is known, so an unknown callee shows "Calling…" as both
     * title and text.
     */
    private fun styledCall(status: String, iconRes: Int): Notification {
        val name = CallController.counterpart()?.fullName ?: status // fall back to status if unknown

        val caller = Person.Builder()
            .setName(name)
            .build()

        return NotificationCompat.Builder(this, "agrocom_calls_v2")
            .setSmallIcon(iconRes)
            .setContentTitle(name)
            .setContentText(status)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .setContentIntent(callScreenIntent())
            .setStyle(NotificationCompat.CallStyle.forOngoingCall(caller, hangupIntent()))
            .build()
    }

    /** Opens CallActivity when the notification is tapped. */
    private fun callScreenIntent(): PendingIntent {
        // NEW_TASK lets an activity start from the service context; SINGLE_TOP reuses a
        // CallActivity already on top instead of stacking another one.
        val intent = Intent(this, CallActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            CallController.callId?.let { putExtra(EXTRA_CALL_ID, it) }
        }
        // Request code 0 with FLAG_UPDATE_CURRENT means each rebuild overwrites the extras of the
        // same PendingIntent, so a tap carries the latest callId.
        return PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    // ── Active call notification ─────────────────────────────────────────────

    private fun activeNotification(): Notification {
        // Chooses the display name and start time for the notification; with no counterpart the
        // title becomes "Ongoing call", the same as the text.
        val who = CallController.counterpart()?.fullName ?: "Ongoing call"
        // Chronometer counts from the call's start time, or from now if unknown.
        val startedAt = CallController.snapshot?.startedAt ?: System.currentTimeMillis()

        val caller = Person.Builder()
            .setName(who)
            .build()

        // setUsesChronometer with setWhen(startedAt) shows the time elapsed since the start; for
        // example, a call that started 90 s ago shows 1:30.
        return NotificationCompat.Builder(this, "agrocom_calls_v2")
            .setSmallIcon(17301650)
            .setContentTitle(who)
            .setContentText("Ongoing call")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .setUsesChronometer(true)
            .setWhen(startedAt)
            .setContentIntent(callScreenIntent())   // tap → CallActivity
            .setStyle(NotificationCompat.CallStyle.forOngoingCall(caller, hangupIntent()))
            .build()
    }

    /**
     * Hangup goes to MBPCallReceiver, which calls CallManager.end(). The request code is fixed by
     * hashing a constant string, so one hangup PendingIntent exists, and FLAG_UPDATE_CURRENT
     * refreshes its callId.
     */
    private fun hangupIntent(): PendingIntent {
        val intent = Intent(this, MBPCallReceiver::class.java).apply {
            action = MBPCallReceiver.ACTION_HANGUP
            CallController.callId?.let { putExtra(MBPCallReceiver.EXTRA_CALL_ID, it) }
        }
        return PendingIntent.getBroadcast(
            this, "mbp_hangup".hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    // ── Foreground promotion ─────────────────────────────────────────────────

    /** @return true when the service successfully entered the foreground. */
    private fun promote(notification: Notification): Boolean {
        Logger.start(TAG, "promote to foreground service")
        shown = notification

        // Typed foreground starts are tried only on API 30+; older versions go straight to the
        // untyped start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Try each typed start in turn; if all fail, fall back to an untyped start below.
            var primary = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            // A video call asks for microphone and camera together in one type mask, so the first
            // candidate covers both.
            if (CallController.snapshot?.type == CallType.VIDEO) {
                primary = primary or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
            }
            val candidates = mutableListOf(primary)
            // A rejected camera type leaves the microphone alone, which does not time out.
            if (primary != ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE) {
                candidates.add(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // On API 34+ the short-service type is the last typed try if the microphone type
                // is rejected.
                candidates.add(ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE)
            }

            for (type in candidates) {
                try {
                    startForeground(NOTIF_ID, notification, type)
                    Logger.pass(TAG, "promote succeeded", mapOf("type" to type))
                    return true
                } catch (e: Exception) {
                    Logger.e(TAG, "startForeground type=$type failed, trying next", e)
                }
            }
        }
        // Reached on pre-R versions or after every typed attempt threw; the result is false only
        // if this untyped start throws as well.
        return try {
            startForeground(NOTIF_ID, notification)
            Logger.pass(TAG, "promote succeeded (untyped)")
            true
        } catch (e: Exception) {
            Logger.e(TAG, "startForeground failed entirely", e)
            false
        }
    }

    // ── Ring timeout (resource safety) ───────────────────────────────────────

    private fun armRingTimeout(callId: String) {
        // Disarms any earlier timeout first, so a repeated incoming ring leaves only one pending.
        cancelRingTimeout()
        // The callId is captured so the timeout cancels the call that was ringing when it was
        // armed, not whichever call is current later.
        ringTimeout = Runnable {
            Logger.d(TAG, "ring timeout → cancel incoming $callId")
            CallManager.cancelIncoming(callId)
        }
        main.postDelayed(ringTimeout!!, RING_TIMEOUT_MS)
    }

    private fun cancelRingTimeout() {
        ringTimeout?.let { main.removeCallbacks(it) }
        ringTimeout = null
    }

    /**
     * Stops the timeout and audio first, then removes the foreground state and notification, and
     * calls stopSelf last.
     */
    private fun stopSelfClean() {
        cancelRingTimeout()
        audio.release()
        stopForeground(STOP_FOREGROUND_REMOVE)
        clearNotification()
        stopSelf()
    }

    private fun clearNotification() {
        try { NotificationManagerCompat.from(applicationContext).cancel(NOTIF_ID) } catch (e: Exception) {
            Logger.e(TAG, "cancel notification failed", e)
        }
    }

    override fun onDestroy() {
        cancelRingTimeout()
        // Release is wrapped so that a failure still lets the foreground state and notification be
        // removed below.
        try { audio.release() } catch (e: Exception) { Logger.e(TAG, "audio release failed", e) }
        stopForeground(STOP_FOREGROUND_REMOVE)
        clearNotification()
        super.onDestroy()
    }
}
