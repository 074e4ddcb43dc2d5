/*
 * Test support: plays the host app and Android around the SDK under Robolectric. setUp supplies
 * the manifest meta-data pointing at the stub backend (port from MBP_BACKEND_PORT), creates the
 * SDK's initializer as Android would and resets the SDK's singletons. await idles the main looper
 * and runs the services the SDK started or stopped. Peer is a second user's device: a plain
 * Socket.IO client.
 */
package com.dalrato.agrocom.call

import android.app.Application
import android.app.Service
import android.os.Bundle
import android.os.Looper
import com.dalrato.agrocom.call.api.MBPCall
import com.dalrato.agrocom.call.config.ManifestConfig
import com.dalrato.agrocom.call.engine.CallController
import com.dalrato.agrocom.call.engine.StreamController
import com.dalrato.agrocom.call.init.SdkInitProvider
import com.dalrato.agrocom.call.logging.RemoteLogEmitter
import com.dalrato.agrocom.call.net.RtcAuthClient
import com.dalrato.agrocom.call.orchestration.CallManager
import com.dalrato.agrocom.call.orchestration.StreamManager
import com.dalrato.agrocom.call.session.AuthTokenStore
import com.dalrato.agrocom.call.session.RtcCredentialStore
import com.dalrato.agrocom.call.signaling.CallSignaling
import com.dalrato.agrocom.call.signaling.StreamSignaling
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

object TestEnv {
    val baseUrl = "http://127.0.0.1:${System.getenv("MBP_BACKEND_PORT") ?: "48080"}"
    private val peers = CopyOnWriteArrayList<Peer>()
    /** Running services by class, as Android keeps one instance of each. */
    val services = HashMap<Class<*>, ServiceController<out Service>>()

    fun jwt(userId: String, name: String = userId, expIn: Long = 3600, typ: String = "access"): String {
        fun enc(o: JSONObject) = Base64.getUrlEncoder().withoutPadding().encodeToString(o.toString().toByteArray())
        val exp = System.currentTimeMillis() / 1000 + expIn
        return enc(JSONObject().put("alg", "none")) + "." +
            enc(JSONObject().put("userId", userId).put("name", name).put("exp", exp).put("typ", typ)) + ".sig"
    }

    fun setUp(appId: String = "test-app-id"): Application {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
            Bundle().apply {
                putString("com.mbp.call.API_BASE_URL", baseUrl)
                putString("com.mbp.call.AGORA_APP_ID", appId)
            }
        Robolectric.setupContentProvider(SdkInitProvider::class.java)
        // Leftovers of an earlier test in this sandbox go first.
        CallController.callId?.let(CallManager::cancelIncoming)
        StreamManager.leave()
        peers.forEach { it.socket.close() }
        peers.clear()
        services.clear()
        CallSignaling.disconnect()
        StreamSignaling.disconnect()
        CallController.reset()
        StreamController.reset()
        AuthTokenStore.clear()
        RtcCredentialStore.clear()
        RtcAuthClient.clear()
        RemoteLogEmitter.enabled = false
        resetManifestCache()
        http("POST", "/api/v1/reset")
        return app
    }

    fun resetManifestCache() {
        ManifestConfig::class.java.getDeclaredField("cached").apply { isAccessible = true }.set(ManifestConfig, null)
    }

    /** Sign in as the host app would and wait for the SDK's socket. */
    fun signIn(userId: String, name: String = userId): String {
        val token = jwt(userId, name)
        MBPCall.setAuthToken(token)
        await { CallSignaling.isConnected }
        return token
    }

    /** Idle the main looper and run started/stopped services until [cond] holds. */
    fun await(timeoutMs: Long = 10_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            runServices()
            if (cond()) return
            check(System.currentTimeMillis() < end) { "condition not met in ${timeoutMs}ms" }
            Thread.sleep(20)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun runServices() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        generateSequence { app.nextStartedService }.forEach { i ->
            val cls = Class.forName(i.component!!.className) as Class<Service>
            services.getOrPut(cls) { Robolectric.buildService(cls, i).create() }.withIntent(i).startCommand(0, 1)
        }
        generateSequence { app.nextStoppedService }.forEach { i ->
            services.remove(Class.forName(i.component!!.className))?.destroy()
        }
    }

    /** A REST call to the backend; the answer's status code and JSON body. */
    fun http(method: String, path: String, token: String? = null, body: String? = null): Pair<Int, JSONObject> {
        val conn = URL(baseUrl + path).openConnection() as HttpURLConnection
        conn.requestMethod = method
        token?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toByteArray()) }
        }
        val stream = if (conn.responseCode < 400) conn.inputStream else conn.errorStream
        return conn.responseCode to JSONObject(stream.bufferedReader().readText())
    }

    fun peer(userId: String, name: String = userId): Peer = Peer(userId, name).also { peers.add(it) }

    class Peer(val userId: String, name: String) {
        val token = jwt(userId, name)
        private val received = CopyOnWriteArrayList<Pair<String, JSONObject>>()
        val socket: Socket = IO.socket(baseUrl, IO.Options().apply {
            transports = arrayOf("websocket")
            auth = mapOf("token" to token)
        })

        init {
            socket.onAnyIncoming { args -> received.add(args[0] as String to (args.getOrNull(1) as? JSONObject ?: JSONObject())) }
            socket.connect()
            await { socket.connected() }
        }

        fun emit(event: String, payload: JSONObject): JSONObject {
            val ack = ArrayBlockingQueue<JSONObject>(1)
            socket.emit(event, payload, Ack { ack.offer(it.firstOrNull() as? JSONObject ?: JSONObject()) })
            return checkNotNull(ack.poll(10, TimeUnit.SECONDS)) { "no ack for $event" }
        }

        /** Take the first received [event] whose payload matches [pred], waiting for it. */
        fun waitFor(event: String, pred: (JSONObject) -> Boolean = { true }): JSONObject {
            var hit: Pair<String, JSONObject>? = null
            await { hit = received.firstOrNull { it.first == event && pred(it.second) }; hit != null }
            received.remove(hit)
            return hit!!.second
        }
    }
}
