/*
 * Action that calls StreamManager.muteCommenter with the captured viewer's user id and true.
 */
package com.dalrato.agrocom.call.ui

import com.dalrato.agrocom.call.domain.StreamViewer
import com.dalrato.agrocom.call.orchestration.StreamManager

internal class MuteCommenterAction(private val viewer: StreamViewer) : () -> Unit {
    override fun invoke() = StreamManager.muteCommenter(viewer.userId, true)
}
