/*
 * Shows an ongoing streaming notification and keeps it as a foreground service for as long as the
 * service runs. Callers use the companion's start and stop. onCreate prepares the notification
 * channels, then onStartCommand builds the notification and hands it to promote, which tries typed
 * and then untyped startForeground. If every attempt throws, stopSelfClean cancels the
 * notification and stops the service. The notification's body reopens StreamActivity and its Stop
 * action sends a broadcast to MBPCallReceiver. onDestroy repeats the same cleanup, so the
 * notification is removed whichever way the service ends.
 */
package com.dalrato.agrocom.call.service

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.dalrato.agrocom.call.notification.CallNotificationManager
import com.dalrato.agrocom.call.receiver.MBPCallReceiver
import com.dalrato.agrocom.call.ui.StreamActivity
import com.dalrato.agrocom.call.util.Logger

/**
 * Foreground service that keeps a live stream's process in the foreground while the
 * host is streaming, showing an ongoing "You're live" notification with a Stop action.
 *
 * If no foreground service type is accepted at start, the service stops cleanly.
 */
class MBPStreamService : Service() {

    companion object {
        private const val TAG = "MBPStreamService"
        private const val NOTIF_ID = 1201

        /**
         * On API 26+ the start goes through startForegroundService, which requires the service to
         * call startForeground soon after. onStartCommand does this through promote on every
         * start.
         */
        fun start(context: Context) {
            val intent = Intent(context, MBPStreamService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        /**
         * stopService ends the service no matter how many start calls came before it, and
         * onDestroy then removes the notification.
         */
        fun stop(context: Context) {
            context.stopService(Intent(context, MBPStreamService::class.java))
        }
    }

    /**
     * Binding is not supported: returning null gives bindService clients no binder.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Make sure the notification channels exist before posting the ongoing notification.
        CallNotificationManager.ensureChannels(applicationContext)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A false result means every startForeground attempt threw, so the service tears itself
        // down rather than keep running without a foreground notification.
        if (!promote(notification())) {
            Logger.e(TAG, "could not enter foreground; stopping")
            stopSelfClean()
        }
        // START_NOT_STICKY stops the system from recreating the service after it kills the
        // process, so the stream has to call start again.
        return START_NOT_STICKY
    }

    /**
     * NOTIF_ID is shared with startForeground and cancel, so the same notification is posted,
     * replaced and removed. setOngoing keeps the user from swiping it away.
     */
    private fun notification(): Notification =
        NotificationCompat.Builder(this, "agrocom_calls_v2")
            .setSmallIcon(17301678)
            .setContentTitle("You're live")
            .setContentText("Streaming")
            .setOngoing(true)
            .setContentIntent(streamScreenIntent())
            .addAction(0, "Stop", stopIntent())
            .build()

    private fun streamScreenIntent(): PendingIntent {
        val intent = Intent(this, StreamActivity::class.java).apply {
            // NEW_TASK is required to launch an activity from a non-activity context. SINGLE_TOP
            // reuses StreamActivity when it is already on top instead of stacking another copy.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        return PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private fun stopIntent(): PendingIntent {
        val intent = Intent(this, MBPCallReceiver::class.java).apply {
            action = "com.dalrato.agrocom.mbpcall.STREAM_STOP"
        }
        // The request code is a fixed hash of a constant string, so every build gives the same
        // PendingIntent identity and FLAG_UPDATE_CURRENT refreshes it. FLAG_IMMUTABLE stops the
        // sender from changing the Stop action.
        return PendingIntent.getBroadcast(
            this,
            "mbp_stream_stop".hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * Tries each foreground service type in turn on API 30+ (camera|microphone, microphone, then
     * short service on API 34+), and falls back to a plain `startForeground`.
     */
    private fun promote(notification: Notification): Boolean {
        // Typed startForeground is used only from API 30. Below that, only the plain call at the
        // end runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val types = mutableListOf(
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            )
            // Example on API 34: types becomes [microphone|camera, microphone, short service]. A
            // rejected camera falls back to the microphone alone, which does not time out like a
            // short service; if every typed call throws, the plain startForeground below runs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) types.add(ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE)
            for (t in types) {
                try {
                    startForeground(NOTIF_ID, notification, t)
                    return true
                } catch (e: Exception) {
                    Logger.e(TAG, "startForeground type=$t failed, trying next", e)
                }
            }
        }
        // Reached below API 30, or when every typed attempt threw. An exception here becomes false
        // for onStartCommand.
        return try {
            startForeground(NOTIF_ID, notification)
            true
        } catch (e: Exception) {
            Logger.e(TAG, "startForeground failed entirely", e)
            false
        }
    }

    /**
     * Called when promote failed, so stopForeground can run even though foreground state was never
     * entered. The notification is cancelled directly as well.
     */
    private fun stopSelfClean() {
        stopForeground(STOP_FOREGROUND_REMOVE)
        clearNotification()
        stopSelf()
    }

    private fun clearNotification() {
        try {
            NotificationManagerCompat.from(applicationContext).cancel(NOTIF_ID)
        } catch (e: Exception) {
            Logger.e(TAG, "cancel notification failed", e)
        }
    }

    /**
     * Repeats stopSelfClean's first two steps, so the notification is removed whether the service
     * ends through stop, stopSelf or the system.
     */
    override fun onDestroy() {
        stopForeground(STOP_FOREGROUND_REMOVE)
        clearNotification()
        super.onDestroy()
    }
}
