/*
 * Plays one looping raw-resource tone at a time, with optional repeating vibration. start always
 * calls stop first, so a new tone replaces the playing one and its vibration. It then builds a
 * MediaPlayer from the resource's file descriptor, prepares it synchronously and starts it. stop
 * releases the player, cancels vibration and nulls both fields, so repeated calls do nothing
 * further. Failures are logged rather than thrown, so a tone that fails to load leaves the
 * controller silent.
 */
package com.dalrato.agrocom.call.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import com.dalrato.agrocom.call.R
import com.dalrato.agrocom.call.util.Logger

/**
 * Plays the incoming ringtone or the outgoing ringing tone (both raw resources)
 * on a looping MediaPlayer. Optional vibration is cancelled when ringing stops.
 */
class RingtoneController(private val context: Context) {

    private companion object {
        const val TAG = "RingtoneController"
        val VIBRATE_PATTERN = longArrayOf(0, 1000, 1000)  // wait 0, vibrate 1s, pause 1s
    }

    /**
     * Non-null only between a successful start and the next stop.
     */
    private var player: MediaPlayer? = null
    private var vibrator: Vibrator? = null

    /** Incoming ringtone (res/raw/incoming_tone). Vibrates while playing. */
    fun startIncoming() = start(R.raw.incoming_tone, vibrate = true)

    /** Outgoing ringing tone (res/raw/outgoing_tone). No vibration. */
    fun startOutgoing() = start(R.raw.outgoing_tone, vibrate = false)

    private fun start(resId: Int, vibrate: Boolean) {
        // Releases any current player and vibrator so two tones never overlap.
        stop()
        try {
            // When openRawResourceFd returns null the method exits with no sound and no vibration.
            val afd = context.resources.openRawResourceFd(resId) ?: return
            player = MediaPlayer().apply {
                setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                // The descriptor is closed as soon as setDataSource has taken it.
                afd.close()
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
                isLooping = true
                // Synchronous prepare blocks the calling thread until the tone is decoded.
                prepare()
                start()
            }

            // Vibration starts only after playback starts, so a load failure skips it too.
            if (vibrate) startVibration()
            Logger.d(TAG, "ringing started (vibrate=$vibrate)")
        } catch (e: Exception) {
            Logger.e(TAG, "start failed", e)
        }
    }

    private fun startVibration() {
        try {
            vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager)
                    .defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Repeat index 0 loops the whole pattern from its start until cancel is called.
                vibrator?.vibrate(VibrationEffect.createWaveform(VIBRATE_PATTERN, 0))
            } else {
                @Suppress("DEPRECATION")
                vibrator?.vibrate(VIBRATE_PATTERN, 0)
            }
        } catch (e: Exception) {
            Logger.e(TAG, "vibration failed", e)
        }
    }

    fun stop() {
        // Player and vibrator are guarded separately so a player error still lets vibration be
        // cancelled.
        try {
            player?.stop()
            player?.release()
        } catch (e: Exception) {
            Logger.e(TAG, "player stop failed", e)
        }
        // Nulled even when stop or release threw, so the next start creates a fresh player.
        player = null

        try {
            vibrator?.cancel()
        } catch (e: Exception) {
            Logger.e(TAG, "vibrator cancel failed", e)
        }
        vibrator = null

        Logger.d(TAG, "ringing stopped")
    }

}
