/*
 * Example host app, run under Robolectric (which plays Android here): it supplies the manifest
 * meta-data pointing at the local stub backend, lets Android create the SDK's initializer, signs in,
 * calls a second user — a plain Socket.IO client standing for Bob's phone, which answers and later
 * hangs up — then starts a stream, printing what the SDK reports. Run it with bin/example.
 */
package com.dalrato.agrocom.call.example

import android.os.Bundle
import android.os.Looper
import com.dalrato.agrocom.call.api.MBPCall
import com.dalrato.agrocom.call.domain.CallScope
import com.dalrato.agrocom.call.domain.CallSnapshot
import com.dalrato.agrocom.call.domain.CallType
import com.dalrato.agrocom.call.engine.CallController
import com.dalrato.agrocom.call.engine.CallPhase
import com.dalrato.agrocom.call.init.SdkInitProvider
import io.socket.client.IO
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    private val baseUrl = "http://127.0.0.1:${System.getenv("MBP_BACKEND_PORT") ?: "48080"}"

    private fun token(userId: String, name: String): String {
        fun enc(o: JSONObject) = Base64.getUrlEncoder().withoutPadding().encodeToString(o.toString().toByteArray())
        val exp = System.currentTimeMillis() / 1000 + 3600
        return "${enc(JSONObject().put("alg", "none"))}.${enc(JSONObject().put("userId", userId).put("name", name).put("exp", exp))}.sig"
    }

    /** Let the main thread run, as Android's would, until [done]. */
    private fun runUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        check(done()) { "timed out" }
    }

    @Test fun run() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
            Bundle().apply {
                putString("com.mbp.call.API_BASE_URL", baseUrl)
                putString("com.mbp.call.AGORA_APP_ID", "example-app-id")
            }
        Robolectric.setupContentProvider(SdkInitProvider::class.java)

        // Bob's phone: answers a ringing call after a second and hangs up two seconds later.
        val bob = IO.socket(baseUrl, IO.Options().apply {
            transports = arrayOf("websocket")
            auth = mapOf("token" to token("bob", "Bob"))
        })
        bob.on("call:incoming") { args ->
            val callId = (args[0] as JSONObject).getString("callId")
            Thread.sleep(1000)
            bob.emit("call:accept", JSONObject().put("callId", callId))
            Thread.sleep(2000)
            bob.emit("call:end", JSONObject().put("callId", callId))
        }
        bob.connect()

        var ended = false
        CallController.addObserver(object : CallController.Observer {
            var last: CallPhase? = null
            override fun onCallUpdated(snapshot: CallSnapshot, phase: CallPhase) {
                if (phase != last) println("call ${snapshot.callId}: $phase (server state ${snapshot.state}, ${snapshot.participants.map { it.fullName }})")
                last = phase
            }
            override fun onCallEnded(callId: String, reason: String) {
                println("call $callId: ended ($reason)")
                ended = true
            }
        })

        MBPCall.setAuthToken(token("ada", "Ada"))
        runUntil { bob.connected() }
        MBPCall.startCall(CallType.AUDIO, CallScope.PERSON, "bob", "Bob")
        runUntil { ended }

        var stream: Any? = null
        MBPCall.startStream("Example stream", "public") { r ->
            stream = r.map { it.snapshot }.getOrElse { it }
        }
        runUntil { stream != null }
        println("stream: $stream")
        MBPCall.endStream()
        bob.close()
    }
}
