/*
 * Supplies an oval outline spanning the view's whole width and height, for round clipping or
 * shadows.
 */
package com.dalrato.agrocom.call.ui

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

class CallActivityClipOutline : ViewOutlineProvider() {
    override fun getOutline(v: View, outline: Outline) {
        outline.setOval(0, 0, v.width, v.height)
    }
}
