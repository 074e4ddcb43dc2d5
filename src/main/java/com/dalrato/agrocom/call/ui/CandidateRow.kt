/*
 * One row of an add-people panel, shared by CallActivity and StreamActivity: a round avatar (the
 * photo over the initial letter, clipped by the screen's own outline) and the name. A tap hands
 * the row to onTap, which adds the person and drops the row.
 */
package com.dalrato.agrocom.call.ui

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.dalrato.agrocom.call.R
import com.dalrato.agrocom.call.domain.CallCandidate
import com.dalrato.agrocom.call.util.AvatarLoader

internal fun candidateRow(ctx: Context, candidate: CallCandidate, outline: ViewOutlineProvider, onTap: (View) -> Unit): LinearLayout {
    fun dp(v: Int): Int = (v * ctx.resources.displayMetrics.density).toInt()
    val initial = TextView(ctx).apply {
        text = candidate.name.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "?"
        gravity = Gravity.CENTER
        setTextColor(ctx.getColor(R.color.mbp_on_avatar))
        setBackgroundResource(R.drawable.bg_call_avatar)
    }
    val image = ImageView(ctx).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
    val avatar = FrameLayout(ctx).apply {
        outlineProvider = outline
        clipToOutline = true
        addView(initial, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        addView(image, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }
    AvatarLoader.load(candidate.avatar, image, initial)
    return LinearLayout(ctx).apply {
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(16), dp(8), dp(16), dp(8))
        addView(avatar, LinearLayout.LayoutParams(dp(40), dp(40)))
        addView(TextView(ctx).apply { text = candidate.name; setPadding(dp(12), 0, 0, 0) })
        setOnClickListener(onTap)
    }
}
