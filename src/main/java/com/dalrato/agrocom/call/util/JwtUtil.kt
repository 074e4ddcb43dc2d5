/*
 * Decodes the payload segment of a JWT and reads claims from it: userId returns the first
 * non-blank identifier claim and isExpired compares the exp claim with the device clock. Both
 * return a fallback value instead of throwing on malformed input.
 */
package com.dalrato.agrocom.call.util

import android.util.Base64
import org.json.JSONObject

object JwtUtil {

    private const val TAG = "JwtUtil"

    fun userId(token: String?): String? {
        if (token.isNullOrBlank()) return null
        return try {
            val parts = token.split(".")
            if (parts.size < 2) return null
            // The payload is the second dot-separated segment, base64url-encoded without padding,
            // hence these flags.
            val decoded = Base64.decode(
                parts[1],
                Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP,
            )
            val payload = JSONObject(String(decoded, Charsets.UTF_8))
            // Claims are tried in this order and the first non-blank one wins; a payload with sub
            // "a" and id "b" yields "a".
            listOf("userId", "sub", "id", "_id")
                .asSequence()
                .map { payload.optString(it, "") }
                .firstOrNull { it.isNotBlank() }
        } catch (e: Exception) {
            Logger.e(TAG, "decode failed", e)
            null
        }
    }

    fun isExpired(token: String?, skewSeconds: Long = 30L): Boolean {
        if (token.isNullOrBlank()) return true
        return try {
            val parts = token.split(".")
            // A token with no payload segment counts as not expired, while a blank or null one
            // counts as expired.
            if (parts.size < 2) return false
            val decoded = Base64.decode(
                parts[1],
                Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP,
            )
            val payload = JSONObject(String(decoded, Charsets.UTF_8))
            val exp = payload.optLong("exp", 0L)
            // A missing or non-positive exp counts as not expired. Otherwise the skew ends
            // validity early: with exp 1000 and skew 30, the token is expired from second 970 on.
            if (exp <= 0L) return false
            (System.currentTimeMillis() / 1000) >= (exp - skewSeconds)
        } catch (e: Exception) {
            Logger.e(TAG, "isExpired decode failed", e)
            false
        }
    }
}
