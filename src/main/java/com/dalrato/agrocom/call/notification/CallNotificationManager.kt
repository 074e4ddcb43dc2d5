/*
 * Owns the SDK's notification channel, which every call and stream notification is posted to, and
 * posts a notification directly when a service could not enter the foreground.
 */
package com.dalrato.agrocom.call.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import com.dalrato.agrocom.call.util.Logger

object CallNotificationManager {
    private const val TAG = "CallNotificationManager"
    const val CHANNEL_CALLS = "agrocom_calls_v2"

    fun ensureChannels(ctx: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(CHANNEL_CALLS, "Calls", NotificationManager.IMPORTANCE_HIGH)
        ctx.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    fun notifyDirect(ctx: Context, id: Int, notification: Notification) {
        // Without the notification permission the post is refused; that is logged, not thrown.
        try {
            NotificationManagerCompat.from(ctx).notify(id, notification)
        } catch (e: SecurityException) {
            Logger.e(TAG, "notify $id refused", e)
        }
    }
}
