/*
 * Callback for one page of a paged candidate fetch in CallActivity. It clears the loading flag and
 * spinner, adds one row per candidate and updates paging state. That state is held in Ref holders
 * shared with the caller, so changes made here are what the next load request sees.
 */
package com.dalrato.agrocom.call.ui

import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

import com.dalrato.agrocom.call.domain.CallCandidate

import kotlin.jvm.internal.Ref

/**
 * Appends a page of candidates to the participants list. A short page
 * (fewer than 20) flips [hasMore] off; a non-empty one advances [page].
 */
internal class AddParticipantsLoadMore(
    private val loading: Ref.BooleanRef,
    private val spinner: ProgressBar,
    private val hasMore: Ref.BooleanRef,
    private val page: Ref.IntRef,
    private val list: LinearLayout,
    private val activity: CallActivity,
) : (List<CallCandidate>) -> Unit {
    override fun invoke(candidates: List<CallCandidate>) {
        loading.element = false
        spinner.visibility = View.GONE
        // Example: a page of 12 ends paging; a page of exactly 20 keeps hasMore on, so the next
        // fetch may come back empty.
        if (candidates.size < 20) hasMore.element = false
        candidates.forEach { activity.addCandidateRow(list, it) }
        if (candidates.isNotEmpty()) page.element++
        if (list.childCount == 0) {
            Toast.makeText(activity, "No one available to add", Toast.LENGTH_SHORT).show()
        }
    }
}
