/*
 * Logs, as an error under the CallManager tag, the reason the outgoing call's backend connection
 * failed.
 */
package com.dalrato.agrocom.call.orchestration

import com.dalrato.agrocom.call.util.Logger

/** Invoked with the reason when [startOutgoing]'s backend connect fails. */
internal object OutgoingFailureLogger : (String) -> Unit {
    override fun invoke(reason: String) = Logger.e("CallManager", "startOutgoing connect failed: $reason")
}
