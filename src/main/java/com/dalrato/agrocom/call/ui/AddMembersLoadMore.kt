/*
 * Handles the result of a paged candidate fetch for StreamActivity. On the UI thread it first
 * resets the loading flag and spinner. On success it appends rows and advances the shared Ref
 * paging state. On failure it leaves paging unchanged and shows a toast only when the list is
 * empty.
 */
package com.dalrato.agrocom.call.ui

import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

import com.dalrato.agrocom.call.domain.CallCandidate

import kotlin.jvm.internal.Ref

/**
 * Appends a loaded page of candidates on the UI thread. A short page
 * (fewer than 20) flips [hasMore] off; a non-empty one advances [page].
 */
internal class AddMembersLoadMore(
    private val activity: StreamActivity,
    private val loading: Ref.BooleanRef,
    private val spinner: ProgressBar,
    private val hasMore: Ref.BooleanRef,
    private val page: Ref.IntRef,
    private val list: LinearLayout,
) : (Result<List<CallCandidate>>) -> Unit {
    override fun invoke(result: Result<List<CallCandidate>>) {
        activity.runOnUiThread {
            // These resets run before either branch, so a failed load never leaves loading stuck
            // at true.
            loading.element = false
            spinner.visibility = View.GONE
            result.onSuccess { cands ->
                if (cands.size < 20) hasMore.element = false
                cands.forEach { activity.addCandidateRow(list, it) }
                // An empty page leaves page as it was, so no page number is skipped.
                if (cands.isNotEmpty()) page.element++
                if (list.childCount == 0) {
                    Toast.makeText(
                        activity, "No one available to add",
                        Toast.LENGTH_SHORT,
                    ).show()
                }
            }
            // hasMore and page keep their values here, so the same page can be requested again;
            // rows already shown suppress the error toast.
            result.onFailure {
                if (list.childCount == 0) {
                    Toast.makeText(
                        activity,
                        "Couldn't load people",
                        Toast.LENGTH_SHORT,
                    ).show()
                }
            }
        }
    }
}
