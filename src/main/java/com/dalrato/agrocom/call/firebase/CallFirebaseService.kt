/*
 * Receives FCM messages and routes each one by its data map. Incoming-call pushes are parsed and
 * passed to CallManager.onPushIncoming, and cancel pushes pass their call id to
 * CallManager.cancelIncoming. Anything else goes to the host's MBPCall.onUnhandledPush listener,
 * if one is set. The checks run in a fixed order: incoming, then cancel, then the fallback. A
 * message classified as incoming or cancel never reaches the host, even when extracting from it
 * yields nothing. All parsing is delegated to MBPFcmParser, and the service keeps no state of its
 * own.
 */
package com.dalrato.agrocom.call.firebase

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.dalrato.agrocom.call.api.MBPCall
import com.dalrato.agrocom.call.domain.IncomingCall
import com.dalrato.agrocom.call.orchestration.CallManager
import com.dalrato.agrocom.call.util.Logger

internal class CallFirebaseService : FirebaseMessagingService() {

    override fun onCreate() {
        super.onCreate()
        Logger.d(TAG, "service onCreate (FCM entry point alive)")
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data

        // Diagnostic breadcrumb before any parsing: logs only sender, priority,
        // notification presence and key names (never payload values).
        Logger.start(
            TAG, "onMessageReceived from=${message.from} priority=${message.priority} " +
                "originalPriority=${message.originalPriority} hasNotification=${message.notification != null} " +
                "keys=${data.keys}",
            mapOf(
                "from" to message.from,
                "priority" to message.priority,
                "originalPriority" to message.originalPriority,
                "hasNotification" to (message.notification != null),
                "keys" to data.keys.joinToString(","),
            ),
        )

        // A data map that passes isIncoming but gives null from parseIncoming is dropped by the
        // return below, with no log.
        if (MBPFcmParser.isIncoming(data)) {
            val incoming = MBPFcmParser.parseIncoming(data)
            if (incoming != null) {
                Logger.pass(TAG, "MBPCall incoming callId=${incoming.callId}", mapOf("callId" to incoming.callId))
                CallManager.onPushIncoming(incoming)
            }
            return
        }
        // Checked only after the incoming branch, so a map is handled as at most one kind of call
        // signal.
        if (MBPFcmParser.isCancel(data)) {
            MBPFcmParser.cancelCallId(data)?.let {
                Logger.pass(TAG, "MBPCall cancel callId=$it", mapOf("callId" to it))
                CallManager.cancelIncoming(it)
            }
            return
        }

        // Not a call signal: forward the data map to the host listener, if one is registered.
        val unhandled = MBPCall.onUnhandledPush
        if (unhandled != null) {
            Logger.normal(TAG, "not a call signal, forwarding to host onUnhandledPush")
            // An exception from host code is logged and swallowed, so it does not escape
            // onMessageReceived.
            try {
                // A notification-only push carries its title/body in RemoteMessage.notification
                // rather than in data; merge them into the forwarded map. When neither is present
                // the original map is forwarded as is.
                val title = data["title"] ?: message.notification?.title
                val body = data["body"] ?: message.notification?.body
                // When neither field exists, the received map is forwarded without copying;
                // otherwise a mutable copy carries the additions.
                val hostData = if (title == null && body == null) data
                               else data.toMutableMap().apply {
                                   title?.let { put("title", it) }
                                   body?.let { put("body", it) }
                               }
                unhandled(hostData)
            } catch (t: Throwable) {
                Logger.e(TAG, "host onUnhandledPush listener threw", t)
            }
        } else {
            Logger.normal(TAG, "not a call signal, ignored (no onUnhandledPush listener set)")
        }
    }

    /**
     * The new token is only logged here; it is neither stored nor sent anywhere.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Logger.d(TAG, "onNewToken received")
    }

    private companion object { const val TAG = "CallFirebaseService" }
}
