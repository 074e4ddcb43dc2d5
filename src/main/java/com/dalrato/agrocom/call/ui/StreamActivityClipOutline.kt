/*
 * Gives the view an outline shaped as an oval filling its bounds, so clipping or shadows follow
 * that shape.
 */
package com.dalrato.agrocom.call.ui

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

class StreamActivityClipOutline : ViewOutlineProvider() {
    override fun getOutline(v: View, outline: Outline) {
        outline.setOval(0, 0, v.width, v.height)
    }
}
