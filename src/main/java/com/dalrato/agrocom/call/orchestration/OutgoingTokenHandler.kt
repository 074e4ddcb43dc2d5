/*
 * Receives the backend's token result for an outgoing call, then either starts call setup through
 * CallManager or logs why the request failed.
 */
package com.dalrato.agrocom.call.orchestration

import com.dalrato.agrocom.call.signaling.CallSignaling
import com.dalrato.agrocom.call.util.Logger

/** Invoked with the RTC token result when [startOutgoing] kicks off. */
internal object OutgoingTokenHandler : (Result<CallSignaling.TokenResult>) -> Unit {
    override fun invoke(result: Result<CallSignaling.TokenResult>) {
        // establish is posted to CallManager.main, so it runs later on that handler's thread
        // rather than on the thread delivering the result.
        result.onSuccess { tr -> CallManager.main.post { CallManager.establish(tr, true) } }
        result.onFailure { Logger.e("CallManager", "initiate failed: ${it.message}") }
    }
}
