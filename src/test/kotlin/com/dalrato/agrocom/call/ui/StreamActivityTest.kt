/*
 * Drives the real StreamActivity against the stub backend: the signed-in user hosts (or watches)
 * a stream started through MBPCall/StreamManager, and a second user is a plain Socket.IO peer.
 */
package com.dalrato.agrocom.call.ui

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.dalrato.agrocom.call.TestEnv
import com.dalrato.agrocom.call.TestEnv.await
import com.dalrato.agrocom.call.api.MBPCall
import com.dalrato.agrocom.call.engine.StreamController
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StreamActivityTest {
    @Before fun setUp() { TestEnv.setUp() }

    /**
     * Builds a new object on every call, because callers add fields such as text or targetId to
     * it. The !! throws when no stream is current.
     */
    private fun id() = JSONObject().put("streamId", StreamController.streamId!!)
    /**
     * Starts the screen with no intent extras, so it can only find its stream through
     * StreamController.
     */
    private fun open() = Robolectric.buildActivity(StreamActivity::class.java).setup().get()
    /**
     * Null when no toast has been shown.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()
    /**
     * Reads only the direct children that are TextViews, Buttons included, without descending. For
     * a viewer row this gives the name followed by its button labels.
     */
    private fun texts(g: ViewGroup) = (0 until g.childCount).map { g.getChildAt(it) }.filterIsInstance<TextView>().map { it.text.toString() }

    /** host1 starts a stream and opens the screen. */
    private fun host(visibility: String? = null, scheduledAt: Long? = null): StreamActivity {
        TestEnv.signIn("host1")
        // Started without a callback, so the helper waits for StreamController to hold a stream id
        // before opening the screen.
        MBPCall.startStream("Demo", visibility, scheduledAt)
        await { StreamController.streamId != null }
        // The title showing "Demo" means the screen has bound to the stream.
        return open().also { a -> await { a.titleView.text.toString() == "Demo" } }
    }

    /** viewer1 joins; returns the peer once its row with moderator buttons is on screen. */
    private fun viewer(a: StreamActivity) = TestEnv.peer("viewer1").also { p ->
        assertEquals("success", p.emit("stream:join", id()).optString("status"))
        // The viewer's join acknowledgement must say "success", and then the host's list shows
        // exactly one row.
        await { a.viewerList.childCount == 1 }
    }

    private fun click(a: StreamActivity, label: String) {
        // Always acts on the first viewer row; each test here has at most one viewer.
        val row = a.viewerList.getChildAt(0) as ViewGroup
        (0 until row.childCount).map { row.getChildAt(it) }.first { it is Button && it.text.toString() == label }.performClick()
    }

    /**
     * With no stream current, the screen finishes as soon as it is created.
     */
    @Test fun noStreamFinishes() = assertTrue(open().isFinishing)

    @Test fun commentsGoOutAndComeIn() {
        val a = host()
        val p = viewer(a)
        a.commentInput.setText("hello")
        a.sendButton.performClick()
        // The input is cleared as soon as Send is clicked, before the server echoes the comment.
        assertEquals("", a.commentInput.text.toString())
        // My own comment comes back into the list as "userId: text".
        await { "host1: hello" in texts(a.commentList) }
        assertEquals("success", p.emit("stream:comment", id().put("text", "hi")).optString("status"))
        await { "viewer1: hi" in texts(a.commentList) }
    }

    @Test fun reactions() {
        val a = host()
        val p = viewer(a)
        a.reactButton.performClick()
        // Filtering on userId host1 picks the host's reaction, which is "❤️". The viewer's
        // reaction then appears on the host's screen as a toast holding only the emoji.
        assertEquals("❤️", p.waitFor("stream:reaction:new") { it.optString("userId") == "host1" }.optString("emoji"))
        p.emit("stream:reaction", id().put("emoji", "👍"))
        await { toast() == "👍" }
    }

    @Test fun statsShowViewers() {
        val a = host()
        viewer(a)
        assertEquals("1 watching", a.viewersView.text.toString())
        // A host sees each viewer's name followed by Ban, Mute, Unmute and Promote, in that order.
        assertEquals(listOf("viewer1", "Ban", "Mute", "Unmute", "Promote"), texts(a.viewerList.getChildAt(0) as ViewGroup))
        assertEquals("End", a.leaveButton.text.toString())
        // The host's leave button reads "End", and Go live stays hidden once the stream is live.
        assertEquals(View.GONE, a.goLiveButton.visibility)
        assertEquals(1, a.videoContainer.childCount) // my own feed, bound once
    }

    @Test fun banKicksViewer() {
        val a = host()
        val p = viewer(a)
        click(a, "Ban")
        // A ban reaches the viewer as stream:kicked with reason "banned", and the host's list and
        // count drop to zero.
        assertEquals("banned", p.waitFor("stream:kicked").optString("reason"))
        await { a.viewerList.childCount == 0 && a.viewersView.text.toString() == "0 watching" }
    }

    @Test fun muteRefusesCommentsUntilUnmuted() {
        val a = host()
        val p = viewer(a)
        click(a, "Mute")
        // Waiting for muted=true makes sure the mute is in force before the viewer tries to
        // comment.
        p.waitFor("stream:member:muted") { it.optBoolean("muted") }
        // A muted viewer's comment is refused with the message "muted"; after unmuting, a comment
        // succeeds.
        assertEquals("muted", p.emit("stream:comment", id().put("text", "spam")).optString("message"))
        click(a, "Unmute")
        p.waitFor("stream:member:muted") { !it.optBoolean("muted") }
        assertEquals("success", p.emit("stream:comment", id().put("text", "sorry")).optString("status"))
    }

    @Test fun promoteMakesCohost() {
        val a = host()
        val p = viewer(a)
        click(a, "Promote")
        // The viewer is told which stream promoted it, and the host's screen lists it as a cohost.
        assertEquals(StreamController.streamId, p.waitFor("stream:cohost:promoted").optString("streamId"))
        await { a.cohostsView.text.toString() == "Cohosts: viewer1" }
    }

    @Test fun addMembersListsAndAddsACandidate() {
        val a = host(visibility = "private")
        // "0-guest" sorts first, so it is on the first page however many users the stub knows.
        val guest = TestEnv.peer("0-guest", "Guest")
        // On a private stream a user who has not been added is refused with "forbidden".
        assertEquals("forbidden", guest.emit("stream:join", id()).optString("message"))
        a.addButton.performClick()
        assertEquals(View.VISIBLE, a.addPanel.visibility)
        await { a.candidateList.childCount > 0 }
        val row = a.candidateList.getChildAt(0) as ViewGroup
        // A candidate row holds only the display name.
        assertEquals(listOf("Guest"), texts(row))
        row.performClick()
        // Tapping a candidate removes its row, shows "<name> added", and lets that user join.
        await { a.candidateList.indexOfChild(row) < 0 }
        assertEquals("Guest added", toast())
        assertEquals("success", guest.emit("stream:join", id()).optString("status"))
    }

    @Test fun scheduledGoesLiveThenEnds() {
        // One hour ahead, so the screen opens in the Scheduled state with Go live visible.
        val a = host(scheduledAt = System.currentTimeMillis() + 3_600_000)
        assertEquals("Scheduled", a.stateView.text.toString())
        assertEquals(View.VISIBLE, a.goLiveButton.visibility)
        a.goLiveButton.performClick()
        await { a.stateView.text.toString() == "Live" && a.goLiveButton.visibility == View.GONE }
        a.leaveButton.performClick()
        // Ending finishes the screen at once, while the stream id is cleared afterwards.
        assertTrue(a.isFinishing)
        await { StreamController.streamId == null }
    }

    /** host2 (a peer) hosts; I join as a viewer through MBPCall. */
    private fun watch(): Pair<TestEnv.Peer, StreamActivity> {
        val h = TestEnv.peer("host2")
        val sid = h.emit("stream:start", JSONObject().put("title", "Demo")).getString("streamId")
        TestEnv.signIn("me")
        MBPCall.joinStream(sid)
        await { StreamController.streamId == sid }
        return h to open().also { a -> await { a.titleView.text.toString() == "Demo" } }
    }

    @Test fun kickedCloses() {
        val (h, a) = watch()
        assertEquals("Leave", a.leaveButton.text.toString())
        // A viewer's button reads "Leave", and a viewer cannot add members.
        assertEquals(View.GONE, a.addButton.visibility)
        h.emit("stream:ban", id().put("targetId", "me"))
        await { a.isFinishing }
        // Being banned closes the screen, and the toast it leaves mentions "banned".
        assertTrue(toast()!!.contains("banned"))
    }

    @Test fun endedCloses() {
        val (h, a) = watch()
        // The host ending the stream closes a viewer's screen.
        h.emit("stream:end", id())
        await { a.isFinishing }
    }
}
