/*
 * Finds a device-specific settings screen for letting the app start or run in the background, by
 * probing a fixed list of explicit activity components. autostartIntent returns the first one the
 * package manager resolves, without launching it, so callers start it themselves and must handle
 * null.
 */
package com.dalrato.agrocom.call.util

import android.content.Context
import android.content.Intent

object OemSettings {

    /**
     * Order sets priority, since the first resolvable entry wins. Some packages appear twice with
     * different activities, so an alternative screen is still tried when the first is absent on
     * that device.
     */
    private val AUTOSTART: List<Pair<String, String>> = listOf(
        "com.miui.securitycenter" to "com.miui.permcenter.autostart.AutoStartManagementActivity",
        "com.letv.android.letvsafe" to "com.letv.android.letvsafe.AutobootManageActivity",
        "com.coloros.safecenter" to "com.coloros.safecenter.permission.startup.StartupAppListActivity",
        "com.coloros.safecenter" to "com.coloros.safecenter.startupapp.StartupAppListActivity",
        "com.oppo.safe" to "com.oppo.safe.permission.startup.StartupAppListActivity",
        "com.vivo.permissionmanager" to "com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
        "com.iqoo.secure" to "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity",
        "com.iqoo.secure" to "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager",
        "com.huawei.systemmanager" to "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
        "com.huawei.systemmanager" to "com.huawei.systemmanager.optimize.process.ProtectActivity",
        "com.transsion.phonemaster" to "com.itel.autobootmanager.activity.AutoBootMgrActivity",
        "com.cyin.himgr" to "com.cyin.himgr.autostart.AutoStartActivity",
        "com.samsung.android.lool" to "com.samsung.android.sm.ui.battery.BatteryActivity",
    )

    /**
     * Returns a launchable Intent for an OEM's background‑run / app‑launch
     * manager, or null if this device has none of the known manufacturer
     * components.
     */
    fun autostartIntent(context: Context): Intent? {
        val pm = context.packageManager
        for ((pkg, cls) in AUTOSTART) {
            // An explicit component intent resolves only if that exact activity is installed; a
            // null result moves on to the next pair.
            val intent = Intent().setClassName(pkg, cls)
            if (pm.resolveActivity(intent, 0) != null) return intent
        }
        return null
    }
}
