/*
 * Action that calls StreamManager.muteCommenter with the captured viewer's user id and false.
 */
package com.dalrato.agrocom.call.ui

import com.dalrato.agrocom.call.domain.StreamViewer
import com.dalrato.agrocom.call.orchestration.StreamManager

internal class UnmuteCommenterAction(private val viewer: StreamViewer) : () -> Unit {
    override fun invoke() = StreamManager.muteCommenter(viewer.userId, false)
}
