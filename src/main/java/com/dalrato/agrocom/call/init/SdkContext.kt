/*
 * Holds the application context for the SDK's objects that have no Context of their own. It is set
 * once at app start by SdkInitProvider, which Android creates from the library manifest before
 * Application.onCreate, so the host app needs no init call.
 */
package com.dalrato.agrocom.call.init

import android.content.Context

object SdkContext {
    @Volatile private var app: Context? = null

    /** The application context, or null before the initializer has run. */
    fun get(): Context? = app

    internal fun set(context: Context) {
        app = context.applicationContext
    }
}
