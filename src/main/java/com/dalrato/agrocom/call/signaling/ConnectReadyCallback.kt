/*
 * When invoked, registers the server event listeners first and only then calls the ready callback.
 */
package com.dalrato.agrocom.call.signaling

internal class ConnectReadyCallback(
    private val onReady: () -> Unit
) : () -> Unit {
    override fun invoke() {
        CallSignaling.registerServerListeners()
        onReady()
    }
}
