/*
 * Writes each message to Logcat under one root tag, with the caller's tag in brackets, and
 * forwards it to RemoteLogEmitter with a level chosen per method. d and w map to INFO and WARNING,
 * e to ERROR or CRASH, and start, pass and normal also forward an optional payload map.
 */
package com.dalrato.agrocom.call.util

import android.util.Log
import com.dalrato.agrocom.call.logging.LogLevel
import com.dalrato.agrocom.call.logging.RemoteLogEmitter

object Logger {
    private const val ROOT = "CallSDK"
    /**
     * Only gates Logcat output; every method still forwards to RemoteLogEmitter, and e writes to
     * Logcat even when this is false.
     */
    @Volatile var enabled: Boolean = true

    fun d(tag: String, msg: String) {
        if (enabled) Log.d(ROOT, "[$tag] $msg")
        RemoteLogEmitter.emit(LogLevel.INFO, tag, msg)
    }
    fun w(tag: String, msg: String) {
        if (enabled) Log.w(ROOT, "[$tag] $msg")
        RemoteLogEmitter.emit(LogLevel.WARNING, tag, msg)
    }
    fun e(tag: String, msg: String, t: Throwable? = null) {
        // Always written to Logcat, whatever enabled is, so errors stay visible locally.
        Log.e(ROOT, "[$tag] $msg", t)
        // A throwable signals a crash, otherwise it's an ordinary error.
        RemoteLogEmitter.emit(if (t != null) LogLevel.CRASH else LogLevel.ERROR, tag, msg, throwable = t)
    }

    /** Expected feature entry, e.g. `start("CallStream","video call started", mapOf("callId" to id))`. */
    fun start(tag: String, msg: String, payload: Map<String, Any?> = emptyMap()) {
        if (enabled) Log.d(ROOT, "[$tag] $msg")
        RemoteLogEmitter.emit(LogLevel.START, tag, msg, payload = payload)
    }

    /** Success checkpoint. */
    fun pass(tag: String, msg: String, payload: Map<String, Any?> = emptyMap()) {
        if (enabled) Log.d(ROOT, "[$tag] $msg")
        RemoteLogEmitter.emit(LogLevel.PASS, tag, msg, payload = payload)
    }

    /** Routine checkpoint. */
    fun normal(tag: String, msg: String, payload: Map<String, Any?> = emptyMap()) {
        if (enabled) Log.d(ROOT, "[$tag] $msg")
        RemoteLogEmitter.emit(LogLevel.NORMAL, tag, msg, payload = payload)
    }

    /** State-machine transition. */
    fun transition(tag: String, from: Any?, to: Any?, callId: String?) {
        // Sent at INFO level with callId as its own field; from "A" to "B" with callId "7" reads
        // "state changed A → B (callId=7)".
        val msg = "state changed $from → $to (callId=$callId)"
        if (enabled) Log.d(ROOT, "[$tag] $msg")
        RemoteLogEmitter.emit(LogLevel.INFO, tag, msg, callId = callId)
    }
}
