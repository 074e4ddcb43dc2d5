/*
 * Turns the result of starting a screen share into feedback on the CallActivity given at
 * construction.
 */
package com.dalrato.agrocom.call.ui

import android.widget.Toast

/**
 * Handles the result of starting a screen share. On success refreshes
 * the share UI; on failure toasts the error message. Always hops to the
 * UI thread first.
 */
internal class ShareResultHandler(private val activity: CallActivity) : (Result<Unit>) -> Unit {
    override fun invoke(result: Result<Unit>) {
        // Both branches touch views or show toasts, which need the UI thread whatever thread
        // delivered the result.
        activity.runOnUiThread {
            result.onSuccess { activity.updateShareUi() }
            result.onFailure { t ->
                Toast.makeText(
                    activity,
                    t.message ?: "Couldn't start sharing",
                    Toast.LENGTH_SHORT,
                ).show()
            }
        }
    }
}
