/*
 * Exercises the live-stream flow through the MBPCall entry points, with the signed-in user as host
 * or viewer and other users as TestEnv peers that emit socket events and wait for replies. The
 * result helper turns each callback-style call into a Result by blocking until the callback fires.
 * liveNotification reads the foreground notification of the running MBPStreamService. Each test
 * then waits on the shared StreamController.snapshot and StreamManager.agora, and on events the
 * peers receive, to check that starting, scheduling, joining, leaving, stopping, promotion and
 * bans reach both sides. Where the stream belongs to someone else, the peer emits before
 * signIn("me").
 */
package com.dalrato.agrocom.call.orchestration

import android.app.Notification
import com.dalrato.agrocom.call.TestEnv
import com.dalrato.agrocom.call.TestEnv.await
import com.dalrato.agrocom.call.api.MBPCall
import com.dalrato.agrocom.call.domain.StreamRole
import com.dalrato.agrocom.call.domain.StreamState
import com.dalrato.agrocom.call.engine.StreamController
import com.dalrato.agrocom.call.service.MBPStreamService
import com.dalrato.agrocom.call.ui.StreamActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.atomic.AtomicReference

@RunWith(RobolectricTestRunner::class)
class StreamFlowTest {
    @Before fun setUp() { TestEnv.setUp() }

    /**
     * Passes a callback that stores its argument, then waits until a value is present and returns
     * it. The AtomicReference makes a value set on another thread visible to the waiting test
     * thread.
     */
    private fun <T> result(call: ((Result<T>) -> Unit) -> Unit): Result<T> {
        val out = AtomicReference<Result<T>>()
        call { out.set(it) }
        await { out.get() != null }
        return out.get()
    }

    /**
     * Null when no MBPStreamService is registered in TestEnv.services; otherwise it is the last
     * notification that service put in the foreground, read through Robolectric's shadow.
     */
    private fun liveNotification(): Notification? =
        TestEnv.services[MBPStreamService::class.java]?.let { shadowOf(it.get()).lastForegroundNotification }

    /** A stream hosted by a peer, which I join as a viewer. */
    private fun joinPeerStream(): Pair<TestEnv.Peer, String> {
        val host = TestEnv.peer("host")
        val streamId = host.emit("stream:start", JSONObject().put("title", "Peer show")).getString("streamId")
        TestEnv.signIn("me")
        // Fails the calling test unless the join puts me in the VIEWER role.
        assertEquals(StreamRole.VIEWER, result { MBPCall.joinStream(streamId, null, it) }.getOrThrow().snapshot.yourRole)
        return host to streamId
    }

    @Test fun startStreamDeliversTheSnapshotAndGoesLive() {
        TestEnv.signIn("me")
        val snap = result { MBPCall.startStream("Demo", "public", null, null, it) }.getOrThrow().snapshot
        assertEquals("Demo" to StreamRole.HOST, snap.title to snap.yourRole)
        // The snapshot handed to the callback must be the one the controller now holds.
        assertEquals(snap, StreamController.snapshot)
        await { liveNotification()?.extras?.getCharSequence(Notification.EXTRA_TITLE) == "You're live" }
        // Media joins the snapshot's own channel, which is checked after the notification appears.
        await { StreamManager.agora?.channel == snap.channel }
    }

    @Test fun scheduledStreamGoesLiveLater() {
        TestEnv.signIn("me")
        // 3,600,000 ms is one hour ahead, so the stream starts out SCHEDULED rather than LIVE.
        val at = System.currentTimeMillis() + 3_600_000
        val snap = result { MBPCall.startStream("Later", null, at, null, it) }.getOrThrow().snapshot
        assertEquals(StreamState.SCHEDULED, snap.state)
        await { true }
        // A scheduled stream starts no service; only goLiveStream brings up the live notification.
        assertTrue(TestEnv.services.isEmpty())
        assertEquals(StreamState.LIVE, result { MBPCall.goLiveStream(snap.streamId, it) }.getOrThrow().snapshot.state)
        await { liveNotification() != null }
    }

    @Test fun privateStreamNeedsItsShareToken() {
        val host = TestEnv.peer("host")
        // A private stream's acknowledgement nests streamId and shareToken under "session".
        val session = host.emit("stream:start", JSONObject().put("visibility", "private")).getJSONObject("session")
        TestEnv.signIn("me")
        val id = session.getString("streamId")
        // Without the share token the join fails, and the error's message is "forbidden".
        assertEquals("forbidden", result { MBPCall.joinStream(id, null, it) }.exceptionOrNull()!!.message)
        val snap = result { MBPCall.joinStream(id, session.getString("shareToken"), it) }.getOrThrow().snapshot
        assertEquals(StreamRole.VIEWER, snap.yourRole)
    }

    @Test fun openStreamShowsTheStreamScreen() {
        val host = TestEnv.peer("host")
        val streamId = host.emit("stream:start", JSONObject()).getString("streamId")
        TestEnv.signIn("me")
        assertTrue(result<Unit> { MBPCall.openStream(streamId, it) }.isSuccess)
        await { true }
        // openStream reports success, and the next activity the application started is
        // StreamActivity.
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(StreamActivity::class.java.name, started.component!!.className)
    }

    @Test fun leaveStreamLeavesTheViewerCount() {
        val (host, _) = joinPeerStream()
        // The host's stats count me once as a viewer, and after leaveStream they count zero and my
        // snapshot is cleared.
        host.waitFor("stream:stats") { it.getInt("viewerCount") == 1 }
        MBPCall.leaveStream()
        host.waitFor("stream:stats") { it.getInt("viewerCount") == 0 }
        assertNull(StreamController.snapshot)
    }

    @Test fun stopFromTheLiveNotificationEndsTheStreamForEveryone() {
        TestEnv.signIn("me")
        val streamId = result { MBPCall.startStream("Show", null, null, null, it) }.getOrThrow().snapshot.streamId
        val viewer = TestEnv.peer("viewer")
        viewer.emit("stream:join", JSONObject().put("streamId", streamId))
        await { liveNotification() != null }
        // Sends the PendingIntent of the notification action titled "Stop", as a tap would.
        liveNotification()!!.actions.single { it.title == "Stop" }.actionIntent.send()
        viewer.waitFor("stream:ended")
        // Ending reaches the viewer as stream:ended, and locally both the service and the snapshot
        // are gone.
        await { TestEnv.services.isEmpty() && StreamController.snapshot == null }
    }

    @Test fun streamGatesFailWithTheirException() {
        // Starting before any sign-in fails with IllegalStateException; a blank or empty stream id
        // fails with IllegalArgumentException.
        assertTrue(result { MBPCall.startStream(cb = it) }.exceptionOrNull() is IllegalStateException)
        TestEnv.signIn("me")
        assertTrue(result { MBPCall.joinStream(" ", null, it) }.exceptionOrNull() is IllegalArgumentException)
        assertTrue(result { MBPCall.goLiveStream("", it) }.exceptionOrNull() is IllegalArgumentException)
    }

    @Test fun promotionToCohostPublishes() {
        val (host, streamId) = joinPeerStream()
        host.emit("stream:cohost:promote", JSONObject().put("streamId", streamId).put("targetId", "me"))
        // Promotion changes my role to COHOST and brings up the live notification, then media gets
        // a channel.
        await { StreamController.snapshot?.yourRole == StreamRole.COHOST && liveNotification() != null }
        await { StreamManager.agora?.channel != null }
    }

    @Test fun kickedViewerIsTornDown() {
        val (host, streamId) = joinPeerStream()
        await { StreamManager.agora?.channel != null }
        // Banning me clears both the snapshot and the media engine.
        host.emit("stream:ban", JSONObject().put("streamId", streamId).put("targetId", "me"))
        await { StreamController.snapshot == null && StreamManager.agora == null }
    }
}
