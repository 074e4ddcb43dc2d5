/*
 * Sends a speakerphone on/off choice to the call's current media engine, when CallManager holds
 * one.
 */
package com.dalrato.agrocom.call.orchestration

import com.dalrato.agrocom.call.media.AgoraEngine

/**
 * Applies a speaker toggle to the call's engine. No-op when the engine
 * isn't alive.
 */
internal object SpeakerSetter : (Boolean) -> Unit {
    override fun invoke(on: Boolean) = CallManager.agora?.setSpeaker(on) ?: Unit
}
