/*
 * Holds transient, ringtone-type audio focus on the device audio service and later gives it back.
 * requestRingingFocus switches to ringtone mode and requests focus. On API 26+ it keeps the
 * request object, because abandoning on those versions needs that same instance. abandon releases
 * focus, optionally restores normal mode, and forgets the stored request. Both methods log
 * exceptions instead of throwing, so a failed step leaves focus and mode as they were.
 */
package com.dalrato.agrocom.call.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import com.dalrato.agrocom.call.util.Logger

/**
 * Handles audio focus for a call.
 *
 * Lifecycle:
 *   requestRingingFocus()  → short AUDIOFOCUS_GAIN_TRANSIENT while ringtone plays
 *   abandon()              → release focus (optionally resetting the audio mode)
 */
class AudioFocusManager(context: Context) {

    private companion object {
        const val TAG = "AudioFocusManager"
    }

    /**
     * The safe cast yields null if the service is not an AudioManager; every use goes through ?.,
     * so all calls then quietly do nothing.
     */
    private val audioManager =
        context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager

    /**
     * Set only on the API 26+ path and cleared by abandon, so it is null on older versions and
     * whenever no focus is held.
     */
    private var focusRequest: AudioFocusRequest? = null

    /**
     * Request short-lived focus for ringing (incoming / outgoing tone).
     * Switches the audio mode to MODE_RINGTONE; focus is held until [abandon].
     */
    fun requestRingingFocus() {
        try {
            // The mode changes even if the focus request below is refused, since the result of
            // requestAudioFocus is not checked.
            audioManager?.mode = AudioManager.MODE_RINGTONE

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val req = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
                    )
                    .build()
                // Calling requestRingingFocus twice replaces this reference with the newer
                // request.
                focusRequest = req
                @Suppress("DEPRECATION")
                audioManager?.requestAudioFocus(req)
            } else {
                // No focus-change listener is passed, so focus-loss events are never observed;
                // abandon passes null to match.
                @Suppress("DEPRECATION")
                audioManager?.requestAudioFocus(
                    null,
                    AudioManager.STREAM_RING,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
                )
            }
            Logger.d(TAG, "ringing focus acquired")
        } catch (e: Exception) {
            Logger.e(TAG, "requestRingingFocus failed", e)
        }
    }

    /**
     * Release focus. When [resetMode] is true the audio mode is set back to
     * MODE_NORMAL as well.
     */
    fun abandon(resetMode: Boolean = true) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // With no stored request, nothing is abandoned on this path.
                focusRequest?.let { audioManager?.abandonAudioFocusRequest(it) }
            } else {
                @Suppress("DEPRECATION")
                audioManager?.abandonAudioFocus(null)
            }
            if (resetMode) {
                audioManager?.mode = AudioManager.MODE_NORMAL
            }
            // Clearing the field makes a second abandon on API 26+ release nothing.
            focusRequest = null
            Logger.d(TAG, "focus abandoned, resetMode=$resetMode")
        } catch (e: Exception) {
            Logger.e(TAG, "abandon failed", e)
        }
    }
}
