/*
 * Action that passes the captured stream viewer's user id to StreamManager.ban.
 */
package com.dalrato.agrocom.call.ui

import com.dalrato.agrocom.call.domain.StreamViewer
import com.dalrato.agrocom.call.orchestration.StreamManager

internal class BanViewerAction(private val viewer: StreamViewer) : () -> Unit {
    override fun invoke() = StreamManager.ban(viewer.userId)
}
