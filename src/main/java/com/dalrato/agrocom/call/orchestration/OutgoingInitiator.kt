/*
 * Starts an outgoing call: each invoke passes the stored type, scope and target id to
 * CallSignaling.initiate, which reports its token result to OutgoingTokenHandler.
 */
package com.dalrato.agrocom.call.orchestration

import com.dalrato.agrocom.call.domain.CallScope
import com.dalrato.agrocom.call.domain.CallType
import com.dalrato.agrocom.call.signaling.CallSignaling

/**
 * Initiates an outgoing call by asking the backend for an RTC token.
 */
internal class OutgoingInitiator(
    private val type: CallType,
    private val scope: CallScope,
    private val targetId: String,
) : () -> Unit {
    override fun invoke() {
        CallSignaling.initiate(type, scope, targetId, OutgoingTokenHandler)
    }
}
