/*
 * Device details attached to each remote log event: model name, phone or tablet, the first
 * non-loopback IPv4 address and the Android release.
 */
package com.dalrato.agrocom.call.logging

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import java.net.Inet4Address
import java.net.NetworkInterface

internal object DeviceContext {
    fun deviceName(): String = "${Build.MANUFACTURER} ${Build.MODEL}".trim()

    fun deviceType(ctx: Context): String {
        val size = ctx.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        return if (size >= Configuration.SCREENLAYOUT_SIZE_LARGE) "tablet" else "phone"
    }

    fun localIp(): String? = runCatching {
        NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
            .flatMap { it.inetAddresses.toList() }
            .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }?.hostAddress
    }.getOrNull()

    fun osVersion(): String = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"
}
