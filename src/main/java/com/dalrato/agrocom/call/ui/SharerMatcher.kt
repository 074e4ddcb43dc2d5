/*
 * Predicate telling whether a participant's user id equals the sharer id in CallController's
 * snapshot.
 */
package com.dalrato.agrocom.call.ui

import com.dalrato.agrocom.call.domain.CallParticipant
import com.dalrato.agrocom.call.engine.CallController

/**
 * Is this participant the one currently sharing? Reads the latest snapshot
 * on every call.
 */
internal object SharerMatcher : (CallParticipant) -> Boolean {
    /**
     * With no snapshot the left side is null, which matches only a null userId.
     */
    override fun invoke(p: CallParticipant): Boolean =
        CallController.snapshot?.sharerUserId == p.userId
}
