/*
 * Resolves the Agora app id and API base URL from the host app's manifest meta-data, normalising
 * both and memoising the result in a volatile field. load is the entry point: it returns the
 * cached Config when present, otherwise calls read, logs whether the pair is usable, and stores
 * it.
 */
package com.dalrato.agrocom.call.config

import android.content.Context
import android.content.pm.PackageManager
import com.dalrato.agrocom.call.util.Logger

/**
 * Reads runtime configuration from the consuming app's AndroidManifest <meta-data>.
 *
 * In the consumer's AndroidManifest.xml, inside the <application> tag:
 *
 *     <meta-data android:name="com.mbp.call.API_BASE_URL"   android:value="..." />
 *     <meta-data android:name="com.mbp.call.AGORA_APP_ID"   android:value="..." />
 *
 * If a meta-data entry is missing or blank, the returned Config is invalid and an error is
 * logged. The first loaded Config is cached.
 */
object ManifestConfig {
    private const val TAG = "ManifestConfig"
    private const val KEY_API_BASE_URL = "com.mbp.call.API_BASE_URL"
    private const val KEY_AGORA_APP_ID  = "com.mbp.call.AGORA_APP_ID"

    /**
     * isValid only checks for blank values, and read has already stripped whitespace, so a value
     * made only of spaces also counts as missing.
     */
    data class Config(val agoraAppId: String, val apiBaseUrl: String) {
        val isValid: Boolean get() = agoraAppId.isNotBlank() && apiBaseUrl.isNotBlank()
    }

    @Volatile private var cached: Config? = null

    fun load(context: Context): Config {
        cached?.let { return it }
        val loaded = read(context)
        if (!loaded.isValid) {
            Logger.e(TAG, "INVALID config — set <meta-data> $KEY_AGORA_APP_ID and " +
                "$KEY_API_BASE_URL in AndroidManifest. Got appId='${loaded.agoraAppId}' baseUrl='${loaded.apiBaseUrl}'")
        } else {
            Logger.d(TAG, "config loaded baseUrl=${loaded.apiBaseUrl} " +
                "agoraAppId='${loaded.agoraAppId}' (len=${loaded.agoraAppId.length})")
        }
        // The Config is stored even when invalid, so every later load returns this same instance
        // without reading the manifest again.
        cached = loaded
        return loaded
    }

    private fun read(context: Context): Config {
        return try {
            val meta = context.packageManager.getApplicationInfo(
                context.packageName, PackageManager.GET_META_DATA
            ).metaData
            // App id with all whitespace removed; base URL trimmed and without trailing slashes.
            val appId = meta?.getString(KEY_AGORA_APP_ID)
                ?.replace(Regex("\\s"), "").orEmpty()
            // For example " host/api// " becomes "host/api"; a missing key or a null metaData
            // bundle yields an empty string.
            val baseUrl = meta?.getString(KEY_API_BASE_URL)
                ?.trim()?.trimEnd('/').orEmpty()
            Config(appId, baseUrl)
        } catch (e: Exception) {
            Logger.e(TAG, "failed to read manifest meta-data", e)
            Config("", "")
        }
    }
}
