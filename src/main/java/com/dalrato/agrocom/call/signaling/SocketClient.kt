/*
 * Wraps a single Socket.IO connection over the websocket transport, authenticated with a token,
 * and offers listener registration, acknowledged emits and teardown. on and off do nothing while
 * no socket exists, so listeners must be registered after connect. The first caller's onConnect
 * runs on every connect, and callbacks passed to later connect calls are queued and drained once
 * on the next connect event. disconnect resets the socket, that callback and the queue, so a later
 * connect builds a fresh socket.
 */
package com.dalrato.agrocom.call.signaling

import com.dalrato.agrocom.call.util.Logger
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import java.net.URISyntaxException
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class SocketClient {

    @Volatile private var socket: Socket? = null
    @Volatile private var onEveryConnect: (() -> Unit)? = null
    private val pendingReady = CopyOnWriteArrayList<() -> Unit>()

    val isConnected: Boolean get() = socket?.connected() ?: false

    /**
     * With an existing socket, onConnect runs at once if connected; otherwise it is queued and a
     * reconnect is requested. onError is wired only for the first socket created, so later
     * callers' onError is not called.
     */
    fun connect(baseUrl: String, token: String, onConnect: () -> Unit, onError: (String) -> Unit) {
        val existing = socket
        if (existing != null) {
            if (existing.connected()) {
                onConnect()
            } else {
                pendingReady.add(onConnect)
                existing.connect()
                // A connect between the check and the add has drained the queue without it.
                if (existing.connected() && pendingReady.remove(onConnect)) onConnect()
            }
            return
        }

        // Kept in a field, not captured, so the connect handler invokes it on every connect,
        // including automatic reconnects, until disconnect clears it.
        onEveryConnect = onConnect

        val opts = IO.Options().apply {
            transports = arrayOf("websocket")
            reconnection = true
            auth = mapOf("token" to token)
        }
        val s = try {
            IO.socket(baseUrl, opts)
        } catch (e: URISyntaxException) {
            Logger.e(TAG, "bad base url=$baseUrl", e)
            onError("bad base url")
            return
        }

        s.on(Socket.EVENT_CONNECT) {
            Logger.d(TAG, "connected id=${s.id()}")
            onEveryConnect?.invoke()
            // Each queued callback runs on this connect and is dropped from the queue; one that
            // connect has already taken back is skipped.
            val drain = pendingReady.toList()
            drain.forEach { if (pendingReady.remove(it)) it.invoke() }
        }
        s.on(Socket.EVENT_CONNECT_ERROR) { args ->
            val msg = args.firstOrNull()?.toString() ?: "connect_error"
            Logger.e(TAG, "connect_error: $msg")
            onError(msg)
        }
        s.on(Socket.EVENT_DISCONNECT) { args ->
            Logger.w(TAG, "disconnected: ${args.firstOrNull()}")
        }

        socket = s
        s.connect()
    }

    /**
     * A missing or non-JSONObject first argument reaches the listener as an empty JSONObject, so
     * listeners must tolerate absent keys.
     */
    fun on(event: String, listener: (data: JSONObject) -> Unit) {
        socket?.on(event) { args ->
            listener(args.firstOrNull() as? JSONObject ?: JSONObject())
        }
    }

    /**
     * ack always receives a JSONObject: the server's first ack argument, or a local object with
     * status "error" and a message when the socket is absent or disconnected or the ack carries no
     * JSONObject.
     */
    fun emit(event: String, payload: JSONObject, ack: (JSONObject) -> Unit) {
        val s = socket
        if (s == null || !s.connected()) {
            Logger.e(TAG, "emit $event dropped — socket not connected")
            ack(errorAck("socket not connected"))
            return
        }
        s.emit(event, payload, Ack { args ->
            ack((args.firstOrNull() as? JSONObject) ?: errorAck("empty ack"))
        })
    }

    fun off(event: String) {
        socket?.off(event)
    }

    /**
     * Removes every listener, then disconnects and closes; resetting the fields lets the next
     * connect start with a new socket and an empty queue.
     */
    fun disconnect() {
        socket?.let {
            it.off()
            it.disconnect()
            it.close()
        }
        socket = null
        onEveryConnect = null
        pendingReady.clear()
        Logger.d(TAG, "socket torn down")
    }

    private fun errorAck(message: String): JSONObject =
        JSONObject().put("status", "error").put("message", message)

    private companion object {
        const val TAG = "SocketClient"
    }
}
