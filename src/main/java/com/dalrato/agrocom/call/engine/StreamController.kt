/*
 * Holds the one current live-stream snapshot and its comment list, and fans every change out to
 * registered observers. Each callback is posted to the main looper, so observers always run on the
 * main thread whatever thread calls in. applySnapshot sets the base state. applyStats and
 * applyCohosts only patch an existing snapshot and do nothing until one has arrived. Comments are
 * kept apart from the snapshot, seeded from the first one and deduplicated by id. finish and reset
 * clear both, but only finish tells observers.
 */
package com.dalrato.agrocom.call.engine

import android.os.Handler
import android.os.Looper
import com.dalrato.agrocom.call.domain.StreamComment
import com.dalrato.agrocom.call.domain.StreamPerson
import com.dalrato.agrocom.call.domain.StreamSnapshot
import com.dalrato.agrocom.call.domain.StreamViewer
import com.dalrato.agrocom.call.util.Logger
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet

internal object StreamController {

    private const val TAG = "StreamController"
    /**
     * Callbacks are posted here rather than invoked inline, so a caller on any thread never runs
     * observer code on its own stack.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * A copy-on-write set lets forEach iterate while other threads add or remove observers, and it
     * ignores a duplicate add.
     */
    private val observers = CopyOnWriteArraySet<Observer>()
    private val comments = CopyOnWriteArrayList<StreamComment>()

    /**
     * Always replaced whole; patches build a copy(), so a snapshot already posted to observers
     * keeps the values it was posted with.
     */
    @Volatile var snapshot: StreamSnapshot? = null
        private set

    @Volatile var myUserId: String? = null

    val streamId: String? get() = snapshot?.streamId

    // A new observer immediately receives the current snapshot, if there is one.
    fun addObserver(o: Observer) { observers.add(o); snapshot?.let { snap -> main.post { o.onStreamUpdated(snap) } } }
    fun removeObserver(o: Observer) = observers.remove(o)

    fun applySnapshot(snap: StreamSnapshot) {
        snapshot = snap
        // Seeds comments only while the local list is empty. For example, with 3 local comments, a
        // snapshot carrying 5 leaves the list at 3, so comments from addComment are never
        // overwritten.
        if (comments.isEmpty() && snap.comments.isNotEmpty()) comments.addAll(snap.comments)
        Logger.d(TAG, "snapshot stream=${snap.streamId} state=${snap.state} viewers=${snap.viewerCount}")
        snapshot?.let { notifyUpdated(it) }
    }

    fun applyStats(viewerCount: Int, recentViewers: List<StreamViewer>) {
        // Stats that arrive before any snapshot are discarded, not buffered.
        val cur = snapshot ?: return
        snapshot = cur.copy(viewerCount = viewerCount, recentViewers = recentViewers)
        // Posted before notifyUpdated on the same FIFO handler, so each observer gets onStats
        // before the matching onStreamUpdated.
        observers.forEach { o -> main.post { o.onStats(viewerCount, recentViewers) } }
        snapshot?.let { notifyUpdated(it) }
    }

    fun applyCohosts(cohosts: List<StreamPerson>) {
        val cur = snapshot ?: return
        snapshot = cur.copy(cohosts = cohosts)
        snapshot?.let { notifyUpdated(it) }
    }

    /**
     * Returns a copy, so callers can neither change nor see later changes to the internal list.
     */
    fun comments(): List<StreamComment> = comments.toList()

    fun addComment(comment: StreamComment) {
        // Duplicate ids, including ones seeded from a snapshot, are dropped silently and not
        // reported to observers.
        if (comments.any { it.id == comment.id }) return
        comments.add(comment)
        observers.forEach { o -> main.post { o.onComment(comment) } }
    }

    fun emitReaction(userId: String, emoji: String) {
        // Reactions, like kicks, are not stored, so an observer added later never sees them.
        observers.forEach { o -> main.post { o.onReaction(userId, emoji) } }
    }

    fun emitKicked(reason: String) {
        observers.forEach { o -> main.post { o.onKicked(reason) } }
    }

    fun finish(streamId: String, reason: String) {
        Logger.d(TAG, "finish stream=$streamId reason=$reason")
        // Cleared before posting, so an observer added after finish gets no initial snapshot.
        snapshot = null
        comments.clear()
        observers.forEach { o -> main.post { o.onStreamEnded(streamId, reason) } }
    }

    /**
     * Unlike finish, clears state without any observer callback.
     */
    fun reset() { snapshot = null; comments.clear() }

    private fun notifyUpdated(snap: StreamSnapshot) {
        observers.forEach { o -> main.post { o.onStreamUpdated(snap) } }
    }

    /**
     * Only onStreamUpdated and onStreamEnded must be implemented; the other callbacks default to
     * no-ops.
     */
    interface Observer {
        fun onStreamUpdated(snapshot: StreamSnapshot)
        fun onStreamEnded(streamId: String, reason: String)
        fun onStats(viewerCount: Int, recentViewers: List<StreamViewer>) {}
        fun onComment(comment: StreamComment) {}
        fun onReaction(userId: String, emoji: String) {}
        fun onKicked(reason: String) {}
    }
}
