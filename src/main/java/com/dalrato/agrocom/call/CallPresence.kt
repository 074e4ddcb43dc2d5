/*
 * Tells CallSignaling whether this device is already in a call, so a second incoming call does
 * not ring over it. The answer comes from CallController's current phase.
 */
package com.dalrato.agrocom.call

import com.dalrato.agrocom.call.engine.CallController
import com.dalrato.agrocom.call.engine.CallPhase

internal object CallPresence {
    fun shouldSuppressIncomingUi(): Boolean = activeReason() != null

    /** The phase of the call in progress, or null when there is none. */
    fun activeReason(): String? =
        CallController.phase().takeIf { it != CallPhase.IDLE && it != CallPhase.ENDED }?.name
}
