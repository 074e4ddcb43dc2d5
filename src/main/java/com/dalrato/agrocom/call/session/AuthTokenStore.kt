/*
 * Keeps the access and refresh tokens in volatile in-memory fields that load lazily from a private
 * SharedPreferences file reached through SdkContext. Writes update memory first and reach the
 * prefs only when SdkContext yields a Context, so tokens set before one is available live only in
 * memory. A blank token is treated as absent everywhere.
 */
package com.dalrato.agrocom.call.session

import android.content.Context
import android.content.SharedPreferences
import com.dalrato.agrocom.call.init.SdkContext

/**
 * Holds the SDK's access and refresh tokens.
 *
 * Held in memory and mirrored to app-private SharedPreferences so a token the host set
 * survives a process death.
 *
 * Never logged.
 */
object AuthTokenStore {
    private const val PREFS = "mbp_call_auth"
    private const val KEY_ACCESS = "token"
    private const val KEY_REFRESH = "refresh_token"

    @Volatile
    private var cachedAccess: String? = null

    @Volatile
    private var cachedRefresh: String? = null

    /** Read the current access token. In-memory first, falling back to the prefs. */
    val token: String?
        get() {
            // A null cache triggers a prefs read on each call until a value is found, so when
            // nothing is stored every access reads the prefs again.
            if (cachedAccess == null) cachedAccess = load(KEY_ACCESS)
            return cachedAccess
        }

    /** Read the current refresh token. In-memory first, falling back to the prefs. */
    val refreshToken: String?
        get() {
            if (cachedRefresh == null) cachedRefresh = load(KEY_REFRESH)
            return cachedRefresh
        }

    /**
     * Set (or replace) only the access token, keeping the current refresh token.
     * Passing blank clears it.
     */
    fun set(access: String) = setTokens(access, refreshToken)

    /**
     * Set (or replace) BOTH tokens. Blank/null on either clears that token.
     */
    fun setTokens(access: String?, refresh: String?) {
        // Example: setTokens("", "r1") leaves the access token null and the refresh token "r1".
        cachedAccess = access?.takeIf { it.isNotBlank() }
        cachedRefresh = refresh?.takeIf { it.isNotBlank() }
        // With no Context only the in-memory fields change and the prefs keep their earlier
        // contents.
        val ctx = SdkContext.get() ?: return
        val e = prefs(ctx).edit()
        if (cachedAccess == null) e.remove(KEY_ACCESS) else e.putString(KEY_ACCESS, cachedAccess)
        if (cachedRefresh == null) e.remove(KEY_REFRESH) else e.putString(KEY_REFRESH, cachedRefresh)
        // apply updates the in-memory prefs at once and writes to disk asynchronously, with no
        // failure reported to the caller.
        e.apply()
    }

    /** Drop both tokens (logout). */
    fun clear() {
        cachedAccess = null
        cachedRefresh = null
        val ctx = SdkContext.get() ?: return
        prefs(ctx).edit().remove(KEY_ACCESS).remove(KEY_REFRESH).apply()
    }

    /** True if an access token is present (does not validate it). */
    val hasToken: Boolean
        get() = !token.isNullOrBlank()

    /**
     * A stored blank string comes back as null, so hasToken and both getters agree on what counts
     * as absent.
     */
    private fun load(key: String): String? {
        val ctx = SdkContext.get() ?: return null
        return prefs(ctx).getString(key, null)?.takeIf { it.isNotBlank() }
    }

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
