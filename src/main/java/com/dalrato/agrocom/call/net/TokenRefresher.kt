/*
 * Keeps the host's bearer token usable: when the stored access token is expired and a refresh
 * token is stored, it trades the refresh token at the backend for a new pair and stores both.
 * Blocking; a failed refresh is logged and leaves the stored tokens as they were.
 */
package com.dalrato.agrocom.call.net

import com.dalrato.agrocom.call.session.AuthTokenStore
import com.dalrato.agrocom.call.util.JwtUtil
import com.dalrato.agrocom.call.util.Logger
import org.json.JSONObject

internal object TokenRefresher {
    private const val TAG = "TokenRefresher"

    @Synchronized
    fun ensureFresh() {
        if (!JwtUtil.isExpired(AuthTokenStore.token)) return
        val refresh = AuthTokenStore.refreshToken ?: return
        runCatching {
            val data = RtcAuthClient.post("/api/v1/auth/refresh", JSONObject().put("refreshToken", refresh))
            AuthTokenStore.setTokens(data.getString("token"), data.optString("refreshToken", refresh))
            Logger.d(TAG, "auth token refreshed")
        }.onFailure { Logger.e(TAG, "refresh failed: ${it.message}") }
    }
}
