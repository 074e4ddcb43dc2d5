/*
 * Writes one debug line under the CallManager tag that pairs the active audio route with the full
 * set of routes currently available.
 */
package com.dalrato.agrocom.call.orchestration

import com.dalrato.agrocom.call.audio.AudioRouteController
import com.dalrato.agrocom.call.util.Logger

/** Logs the current audio route and the routes available. */
internal object AudioRouteLogger : (AudioRouteController.Route, Set<AudioRouteController.Route>) -> Unit {
    override fun invoke(route: AudioRouteController.Route, available: Set<AudioRouteController.Route>) =
        Logger.d("CallManager", "audio route=$route available=$available")
}
