/*
 * Combines AudioFocusManager and RingtoneController so each ringing phase is a single call. Both
 * start methods request focus before starting the tone. Ending ringing by media handoff or by
 * release stops the tone and abandons focus; the two differ only in whether the audio mode returns
 * to normal.
 */
package com.dalrato.agrocom.call.audio

import android.content.Context
import com.dalrato.agrocom.call.util.Logger

/**
 * High-level facade for the call's ringing phase. It:
 *
 *  1. Requests focus + starts ringtone when the phone is ringing.
 *  2. Stops ringtone + abandons focus when media starts / call ends.
 */
class CallAudioEngine(context: Context) {

    private companion object {
        const val TAG = "CallAudioEngine"
    }

    private val focus = AudioFocusManager(context)
    private val ringtone = RingtoneController(context)

    fun startIncomingRinging() {
        Logger.d(TAG, "startIncomingRinging")
        focus.requestRingingFocus()
        ringtone.startIncoming()
    }

    fun startOutgoingRinging() {
        Logger.d(TAG, "startOutgoingRinging")
        focus.requestRingingFocus()
        ringtone.startOutgoing()
    }

    fun stopRinging() {
        Logger.d(TAG, "stopRinging")
        // Focus and ringtone mode stay held after this; handoffToAgora or release must follow to
        // give them up.
        ringtone.stop()
    }

    /** Ringing stops and audio is handed to Agora; focus is released without resetting the mode. */
    fun handoffToAgora() {
        Logger.d(TAG, "handoffToAgora")
        ringtone.stop()
        // The audio mode is left as is; only our lingering focus hold is released.
        focus.abandon(resetMode = false)
    }

    fun release() {
        Logger.d(TAG, "release")
        ringtone.stop()
        // Unlike the handoff, this also sets the audio mode back to MODE_NORMAL.
        focus.abandon(resetMode = true)
    }
}
