package com.dalrato.agrocom.call.api

import android.app.Application
import android.content.Context
import com.dalrato.agrocom.call.TestEnv
import com.dalrato.agrocom.call.TestEnv.await
import com.dalrato.agrocom.call.domain.CallSnapshot
import com.dalrato.agrocom.call.net.CallRestClient
import com.dalrato.agrocom.call.session.AuthTokenStore
import com.dalrato.agrocom.call.signaling.CallSignaling
import com.dalrato.agrocom.call.util.Logger
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.atomic.AtomicReference

@RunWith(RobolectricTestRunner::class)
class MBPCallAuthTest {
    private lateinit var app: Application

    @Before fun setUp() { app = TestEnv.setUp() }

    private fun <T> fetch(call: ((Result<T>) -> Unit) -> Unit): Result<T> {
        val out = AtomicReference<Result<T>>()
        call { out.set(it) }
        await { out.get() != null }
        return out.get()
    }

    private fun bind(code: String): Boolean {
        val out = AtomicReference<Boolean>()
        MBPCall.bindDevice(code) { out.set(it) }
        await { out.get() != null }
        return out.get()
    }

    @Test fun authTokensAreStoredInPrefsAndConnect() {
        val access = TestEnv.jwt("u-auth")
        MBPCall.setAuthTokens(access, "r1")
        assertEquals(access to "r1", MBPCall.authTokens())
        val prefs = app.getSharedPreferences("mbp_call_auth", Context.MODE_PRIVATE)
        assertEquals(access, prefs.getString("token", null))
        await { CallSignaling.isConnected }
        MBPCall.clearAuth()
        assertEquals("" to "", MBPCall.authTokens())
        assertFalse(prefs.contains("token"))
    }

    @Test fun bindDeviceThenUnbind() {
        val code = TestEnv.http("POST", "/api/v1/devices/codes", TestEnv.jwt("u-bind")).second
            .getJSONObject("data").getString("code")
        val id = MBPCall.deviceId()
        assertTrue(bind(code))
        assertTrue(MBPCall.isBound())
        await { CallSignaling.isConnected }
        CallSignaling.disconnect()
        MBPCall.connectIfBound()
        await { CallSignaling.isConnected }
        val secret = app.getSharedPreferences("mbp_rtc", Context.MODE_PRIVATE).getString("device_secret", null)
        MBPCall.unbind()
        await { !MBPCall.isBound() }
        val body = JSONObject().put("deviceId", id).put("secret", secret).toString()
        await { TestEnv.http("POST", "/api/v1/devices/token", body = body).first == 401 }
        assertEquals(id, MBPCall.deviceId())
    }

    @Test fun wrongBindCodeIsRefused() {
        assertFalse(bind("000000x"))
        assertFalse(MBPCall.isBound())
    }

    @Test fun restCallsUseTheRtcTokenOfABoundDevice() {
        val code = TestEnv.http("POST", "/api/v1/devices/codes", TestEnv.jwt("u-rest")).second
            .getJSONObject("data").getString("code")
        assertTrue(bind(code))
        val rest = CallRestClient(app)
        assertEquals(null, fetch<CallSnapshot?> { rest.activeCall(it) }.getOrThrow())
        val bob = TestEnv.peer("bob-rest")
        val callId = bob.emit("call:initiate", JSONObject().put("targetId", "u-rest")).getString("callId")
        assertEquals(callId, fetch<CallSnapshot?> { rest.call(callId, it) }.getOrThrow()!!.callId)
        assertEquals(callId, fetch<CallSnapshot?> { rest.activeCall(it) }.getOrThrow()!!.callId)
        TestEnv.peer("carol-rest")
        val names = fetch { rest.candidates(callId, 1, 50, it) }.getOrThrow().map { it.userId }
        assertTrue("carol-rest" in names)
        assertFalse("bob-rest" in names)
    }

    @Test fun expiredAuthTokenIsRefreshedBeforeARequest() {
        val expired = TestEnv.jwt("u-refresh", expIn = -60)
        MBPCall.setAuthTokens(expired, TestEnv.jwt("u-refresh", expIn = 3600, typ = "refresh"))
        assertTrue(fetch<CallSnapshot?> { CallRestClient(app).activeCall(it) }.isSuccess)
        assertNotEquals(expired, AuthTokenStore.token)
    }

    @Test fun requestWithoutAnyTokenFails() {
        val r = fetch<CallSnapshot?> { CallRestClient(app).activeCall(it) }
        assertEquals("no auth (bind device or set token)", r.exceptionOrNull()!!.message)
    }

    @Test fun remoteLoggingShipsLoggerLinesToTheBackend() {
        MBPCall.setRemoteLoggingEnabled(true)
        val marker = "marker-${System.nanoTime()}"
        Logger.d("AuthTest", marker)
        await {
            val logs = TestEnv.http("GET", "/api/v1/logs").second.getJSONArray("data")
            (0 until logs.length()).any { logs.getJSONObject(it).optString("message") == marker }
        }
    }
}
