/*
 * Action that passes the captured viewer's user id to StreamManager.promoteCohost.
 */
package com.dalrato.agrocom.call.ui

import com.dalrato.agrocom.call.domain.StreamViewer
import com.dalrato.agrocom.call.orchestration.StreamManager

internal class PromoteCohostAction(private val viewer: StreamViewer) : () -> Unit {
    override fun invoke() = StreamManager.promoteCohost(viewer.userId)
}
