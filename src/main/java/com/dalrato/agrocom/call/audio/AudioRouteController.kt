/*
 * Chooses where call audio plays and pushes that choice to the system, reporting each application
 * through onRouteChanged together with the routes present. start registers a device callback, then
 * picks and applies a default route. select, cycle, applyNow and reassert change or re-push the
 * route, and device connects or disconnects fall back to preferredDefault when the current route
 * disappears. apply maps the route to a communication device on API 31+, or to the applySpeaker
 * callback plus Bluetooth SCO on older versions. stop clears the communication device and
 * unregisters the callback.
 */
package com.dalrato.agrocom.call.audio

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import com.dalrato.agrocom.call.util.Logger

/**
 * Controls *where* call audio is routed: phone EARPIECE, loudspeaker, Bluetooth
 * or wired headset.
 *
 * Strategy: use [AudioManager.setCommunicationDevice] on API 31+. On older APIs
 * the speaker/earpiece choice goes through the [applySpeaker] callback and
 * Bluetooth uses SCO.
 *
 * A [AudioDeviceCallback] watches for headset/Bluetooth connects & disconnects
 * and re-applies the chosen route (e.g. drop Bluetooth when the headset unplugs).
 */
class AudioRouteController(
    context: Context,
    private val applySpeaker: (Boolean) -> Unit,
    private val onRouteChanged: (Route, Set<Route>) -> Unit,
    private val excludeEarpiece: Boolean = false
) {

    enum class Route { EARPIECE, SPEAKER, BLUETOOTH, WIRED_HEADSET }

    private val am = context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * Volatile because the device callback and outside callers both write it. This initial value
     * only matters before start, which overwrites it.
     */
    @Volatile
    private var route: Route = if (excludeEarpiece) Route.SPEAKER else Route.EARPIECE

    /**
     * Both events ignore the device arrays and re-read the full output list, so add and remove
     * take the same path.
     */
    private val deviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>?) = onDevicesChanged()
        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>?) = onDevicesChanged()
    }

    fun start() {
        // A null handler delivers callbacks on the main looper.
        am.registerAudioDeviceCallback(deviceCallback, null)
        // Default route: Bluetooth if connected, else wired headset, else earpiece (speaker when earpiece is excluded).
        route = preferredDefault()
        apply()
        Logger.d(TAG, "started route=$route")
    }

    fun stop() {
        clearComm()
        try {
            am.unregisterAudioDeviceCallback(deviceCallback)
        } catch (e: Exception) {
            Logger.e(TAG, "unregister failed", e)
        }
        Logger.d(TAG, "stopped")
    }

    fun currentRoute(): Route = route

    /** Re-apply the current route. */
    fun applyNow() = apply()

    /** Re-assert the active route against OS re-routing (e.g. a BT reconnect). */
    fun reassert() = apply()

    /** Routes that can be selected right now. */
    fun availableRoutes(): List<Route> = available().toList()

    /** Select an explicit route. No-op if that route isn't currently available. */
    fun select(target: Route) {
        // available() is queried live, so a route whose device has just disconnected is rejected
        // without notice.
        if (target in available()) {
            route = target
            apply()
        }
    }

    /** Cycle to the next available route. */
    fun cycle() {
        // available() keeps insertion order, so the order is earpiece, speaker, then devices as
        // listed. For example, with a wired headset present the order is EARPIECE, SPEAKER,
        // WIRED_HEADSET, and from WIRED_HEADSET (index 2) the next route is (2+1)%3=0, EARPIECE. A
        // current route not in the list gives indexOf -1, so the cycle lands on index 0.
        val order = available().toList()
        if (order.isEmpty()) return
        val idx = order.indexOf(route)
        route = order[(idx + 1) % order.size]
        apply()
    }

    /**
     * Bluetooth outranks a wired headset when both are connected; available() is re-queried for
     * each branch.
     */
    private fun preferredDefault(): Route = when {
        Route.BLUETOOTH in available() -> Route.BLUETOOTH
        Route.WIRED_HEADSET in available() -> Route.WIRED_HEADSET
        excludeEarpiece -> Route.SPEAKER
        else -> Route.EARPIECE
    }

    private fun apply() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val type = when (route) {
                Route.SPEAKER -> AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                Route.EARPIECE -> AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
                Route.BLUETOOTH -> AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                Route.WIRED_HEADSET -> AudioDeviceInfo.TYPE_WIRED_HEADSET
            }
            // If no communication device of this type is listed, selectType changes nothing and
            // the previous device stays selected.
            selectType(type)
            // Still called on API 31+ so the applySpeaker consumer stays in step with the chosen
            // device.
            applySpeaker(route == Route.SPEAKER)
        } else {
            when (route) {
                Route.SPEAKER -> {
                    // SCO or the communication device is cleared first so Bluetooth does not keep
                    // the audio after switching to the built-in outputs.
                    clearComm(); applySpeaker(true)
                }
                Route.EARPIECE -> {
                    clearComm(); applySpeaker(false)
                }
                Route.BLUETOOTH -> {
                    applySpeaker(false); selectType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
                }
                Route.WIRED_HEADSET -> {
                    // Before API 31, selectType acts only on the Bluetooth SCO type, so this
                    // branch stops SCO and turns the speaker off.
                    clearComm(); applySpeaker(false); selectType(AudioDeviceInfo.TYPE_WIRED_HEADSET)
                }
            }
        }
        // Fires after every apply, even when the route did not change.
        onRouteChanged(route, available())
        Logger.d(TAG, "applied route=$route")
    }

    private fun onDevicesChanged() {
        // If our chosen route vanished (headset pulled, BT dropped), fall back.
        val avail = available()
        // For example, if WIRED_HEADSET was chosen and the headset is unplugged, the route becomes
        // BLUETOOTH if that is present, otherwise EARPIECE (or SPEAKER when the earpiece is
        // excluded). apply runs even when the route survived, so unrelated device arrivals re-push
        // it.
        if (route !in avail) route = preferredDefault()
        apply()
    }

    @Suppress("DEPRECATION")
    private fun selectType(type: Int) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // The first listed device of the requested type is used, headphones standing for
                // a wired headset as in available(), and setCommunicationDevice's result is not
                // checked.
                am.availableCommunicationDevices.firstOrNull {
                    it.type == type ||
                        type == AudioDeviceInfo.TYPE_WIRED_HEADSET && it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                }?.let { am.setCommunicationDevice(it) }
            } else if (type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                am.startBluetoothSco()
                am.isBluetoothScoOn = true
            }
        } catch (e: Exception) {
            Logger.e(TAG, "selectType $type failed", e)
        }
    }

    @Suppress("DEPRECATION")
    private fun clearComm() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                am.clearCommunicationDevice()
            } else if (am.isBluetoothScoOn) {
                am.stopBluetoothSco()
                am.isBluetoothScoOn = false
            }
        } catch (e: Exception) {
            Logger.e(TAG, "clearComm failed", e)
        }
    }

    /** Currently available output routes. Earpiece is omitted when [excludeEarpiece] is set. */
    private fun available(): Set<Route> {
        // SPEAKER is always included, so the set is never empty. EARPIECE is assumed present
        // without checking the device list.
        val routes = if (excludeEarpiece) mutableSetOf(Route.SPEAKER)
                     else mutableSetOf(Route.EARPIECE, Route.SPEAKER)
        for (d in am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            when (d.type) {
                // Headphones without a microphone map to the same route as a headset.
                AudioDeviceInfo.TYPE_WIRED_HEADSET,
                AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> routes.add(Route.WIRED_HEADSET)
                // Only an SCO device carries call audio; an A2DP-only device does not make
                // BLUETOOTH available.
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> routes.add(Route.BLUETOOTH)
            }
        }
        return routes
    }

    private companion object {
        const val TAG = "AudioRouteController"
    }
}
