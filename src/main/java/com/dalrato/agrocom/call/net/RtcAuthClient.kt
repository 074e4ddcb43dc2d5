/*
 * Binds this install to a user at the backend and mints the RTC bearer token from the bound
 * device secret. bind trades a one-time code for the secret, which RtcCredentialStore keeps; the
 * token lives only in memory and is minted again when missing or expired. Every request blocks on
 * the network, so callers run it off the main thread.
 */
package com.dalrato.agrocom.call.net

import com.dalrato.agrocom.call.config.ManifestConfig
import com.dalrato.agrocom.call.init.SdkContext
import com.dalrato.agrocom.call.session.RtcCredentialStore
import com.dalrato.agrocom.call.util.JwtUtil
import com.dalrato.agrocom.call.util.Logger
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

internal object RtcAuthClient {
    private const val TAG = "RtcAuthClient"
    private const val TIMEOUT_MS = 15000

    @Volatile private var token: String? = null

    /** Trade [code] for a device secret; true once it is stored. */
    fun bind(code: String): Boolean = runCatching {
        val data = post("/api/v1/devices/bind", JSONObject()
            .put("deviceId", RtcCredentialStore.getDeviceId()).put("code", code))
        RtcCredentialStore.setSecret(data.getString("secret"))
        token = null
        true
    }.getOrElse {
        Logger.e(TAG, "bind failed: ${it.message}")
        false
    }

    /** Revoke the bound device at the backend; a failure is only logged. */
    fun revokeSelf() {
        val secret = RtcCredentialStore.getDeviceSecret() ?: return
        runCatching { post("/api/v1/devices/revoke", credentials(secret)) }
            .onFailure { Logger.e(TAG, "revoke failed: ${it.message}") }
    }

    /** Forget the in-memory RTC token. */
    fun clear() {
        token = null
    }

    /** The RTC token, minted from the device secret when missing or expired; null when not bound. */
    @Synchronized
    fun ensureFreshToken(): String? {
        val secret = RtcCredentialStore.getDeviceSecret() ?: return null
        token?.takeIf { !JwtUtil.isExpired(it) }?.let { return it }
        token = runCatching { post("/api/v1/devices/token", credentials(secret)).getString("token") }
            .onFailure { Logger.e(TAG, "token mint failed: ${it.message}") }
            .getOrNull()
        return token
    }

    private fun credentials(secret: String): JSONObject =
        JSONObject().put("deviceId", RtcCredentialStore.getDeviceId()).put("secret", secret)

    /** POST [body] to the backend and return the envelope's data object; throws on any failure. */
    fun post(path: String, body: JSONObject): JSONObject {
        val ctx = SdkContext.get() ?: throw IllegalStateException("SDK context unavailable")
        val base = ManifestConfig.load(ctx).apiBaseUrl
        if (base.isBlank()) throw IllegalStateException("API_BASE_URL not configured (manifest meta-data)")
        val conn = (URL(base + path).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
            setRequestProperty("Content-Type", "application/json")
        }
        try {
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val raw = stream?.use { it.reader().buffered().readText() }.orEmpty()
            Logger.d(TAG, "POST $path → $code")
            if (code !in 200..299) throw RuntimeException("POST $path failed: HTTP $code ${raw.take(200)}")
            return JSONObject(raw).getJSONObject("data")
        } finally {
            conn.disconnect()
        }
    }
}
