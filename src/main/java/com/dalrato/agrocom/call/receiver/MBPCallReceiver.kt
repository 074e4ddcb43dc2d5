/*
 * Turns broadcasts from notification buttons into call or stream actions: hangup ends the current
 * call, decline rejects the call named by the callId extra, stream-stop ends the stream, and any
 * other action is only logged.
 */
package com.dalrato.agrocom.call.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.dalrato.agrocom.call.orchestration.CallManager
import com.dalrato.agrocom.call.orchestration.StreamManager
import com.dalrato.agrocom.call.util.Logger

/**
 * Handles the HANGUP / DECLINE / STREAM_STOP PendingIntents raised from the call
 * and stream notifications and routes them to CallManager / StreamManager.
 */
class MBPCallReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "MBPCallReceiver"
        const val ACTION_HANGUP = "com.dalrato.agrocom.mbpcall.HANGUP"
        const val ACTION_DECLINE = "com.dalrato.agrocom.mbpcall.DECLINE"
        const val ACTION_STREAM_STOP = "com.dalrato.agrocom.mbpcall.STREAM_STOP"
        const val EXTRA_CALL_ID = "callId"
    }

    override fun onReceive(context: Context, intent: Intent) {
        Logger.d(TAG, "onReceive action=${intent.action}")
        when (intent.action) {
            ACTION_HANGUP -> CallManager.end()
            // A decline broadcast without a callId extra does nothing, because the null-safe let
            // skips rejectIncoming.
            ACTION_DECLINE -> intent.getStringExtra(EXTRA_CALL_ID)?.let { CallManager.rejectIncoming(it) }
            ACTION_STREAM_STOP -> StreamManager.end()
            else -> Logger.w(TAG, "unknown action=${intent.action}")
        }
    }
}
