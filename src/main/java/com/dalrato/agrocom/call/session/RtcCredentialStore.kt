/*
 * Keeps a per-install id and an optional secret in volatile in-memory fields backed by a private
 * prefs file reached through SdkContext. The id is read from the prefs or created once, then
 * cached for the life of the process. The secret loads lazily and is set or cleared with blank
 * treated as absent. clear removes only the secret and keeps the id.
 */
package com.dalrato.agrocom.call.session

import android.content.Context
import android.content.SharedPreferences
import com.dalrato.agrocom.call.init.SdkContext
import java.util.UUID

/**
 * Per-install identity.
 *
 * - [getDeviceId] : a stable id generated once at first use and persisted.
 * - [getDeviceSecret] : an optional host-minted credential, stored in app-private prefs
 *   (never logged); null when none is bound.
 *
 * Held in memory and mirrored to SharedPreferences so a bound secret survives a
 * process death.
 */
object RtcCredentialStore {
    private const val PREFS = "mbp_rtc"
    private const val KEY_DEVICE_ID = "device_id"
    private const val KEY_SECRET = "device_secret"

    @Volatile
    private var cachedDeviceId: String? = null

    @Volatile
    private var cachedSecret: String? = null

    /**
     * The stable install id. Generated and persisted on first access; without a Context
     * a fresh random id is returned and not stored.
     */
    fun getDeviceId(): String {
        // Once cached, the id is never read again. A random id made without a Context therefore
        // stays in use for this process, while a later process that has a Context generates and
        // stores its own.
        cachedDeviceId?.let { return it }
        val id = loadOrCreateDeviceId()
        cachedDeviceId = id
        return id
    }

    /** The host-minted install secret, or null if none is bound. */
    fun getDeviceSecret(): String? {
        // A null cache falls through to a prefs read on every call while no secret is bound.
        cachedSecret?.let { return it }
        val secret = load(KEY_SECRET)
        cachedSecret = secret
        return secret
    }

    /** True once a host-minted secret is bound. */
    fun isBound(): Boolean = !getDeviceSecret().isNullOrBlank()

    /**
     * Bind (or clear, on null/blank) the host-minted secret. Survives process death.
     * Never logs the value.
     */
    fun setSecret(secret: String?) {
        // Memory is updated even without a Context, but the prefs change only when SdkContext
        // returns one. apply writes to disk asynchronously.
        cachedSecret = secret?.takeIf { it.isNotBlank() }
        val ctx = SdkContext.get() ?: return
        val e = prefs(ctx).edit()
        if (cachedSecret == null) e.remove(KEY_SECRET) else e.putString(KEY_SECRET, cachedSecret)
        e.apply()
    }

    /** Drop the bound secret (logout). The install id is retained. */
    fun clear() {
        cachedSecret = null
        val ctx = SdkContext.get() ?: return
        prefs(ctx).edit().remove(KEY_SECRET).apply()
    }

    private fun loadOrCreateDeviceId(): String {
        // With no Context there is nowhere to persist, so each such call yields a fresh UUID.
        // getDeviceId caches it for the process.
        val ctx = SdkContext.get() ?: return UUID.randomUUID().toString()
        val prefs = prefs(ctx)
        // A stored blank id is ignored and overwritten with a new UUID.
        prefs.getString(KEY_DEVICE_ID, null)?.takeIf { it.isNotBlank() }?.let { return it }
        return UUID.randomUUID().toString().also {
            prefs.edit().putString(KEY_DEVICE_ID, it).apply()
        }
    }

    private fun load(key: String): String? {
        val ctx = SdkContext.get() ?: return null
        return prefs(ctx).getString(key, null)?.takeIf { it.isNotBlank() }
    }

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
