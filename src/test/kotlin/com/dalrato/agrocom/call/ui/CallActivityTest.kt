/*
 * Drives the in-call screen through a real call on the stub backend: me signed in through the SDK,
 * Bob (and Carol) as plain Socket.IO peers. Each test clicks a control and waits for the
 * server's answer to come back to the screen. User ids are unique per test, so calls left over by
 * other tests on the shared backend never make anyone busy.
 */
package com.dalrato.agrocom.call.ui

import android.app.Application
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dalrato.agrocom.call.TestEnv
import com.dalrato.agrocom.call.TestEnv.await
import com.dalrato.agrocom.call.api.MBPCall
import com.dalrato.agrocom.call.domain.CallScope
import com.dalrato.agrocom.call.domain.CallType
import com.dalrato.agrocom.call.engine.CallController
import com.dalrato.agrocom.call.engine.CallPhase
import com.dalrato.agrocom.call.orchestration.CallManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CallActivityTest {
    private val run = java.lang.Long.toString(System.nanoTime(), 36)
    private val me = "alice-$run"
    private lateinit var app: Application
    private lateinit var bob: TestEnv.Peer
    private var screen: ActivityController<CallActivity>? = null

    @Before fun setUp() {
        app = TestEnv.setUp()
        TestEnv.signIn(me, "Alice")
        bob = TestEnv.peer("bob-$run", "Bob")
    }

    // CallController outlives the test: a screen left alive would keep observing the next call.
    @After fun tearDown() { screen?.pause()?.stop()?.destroy() }

    private fun open(callId: String, accept: Boolean = false): CallActivity =
        Robolectric.buildActivity(CallActivity::class.java, Intent(app, CallActivity::class.java)
            .putExtra(CallActivity.EXTRA_CALL_ID, callId).putExtra(CallActivity.EXTRA_ACCEPT, accept))
            .also { screen = it }.setup().get()

    /** I call Bob, Bob answers from his socket; the screen opens on the active call. */
    private fun inCall(): CallActivity {
        MBPCall.startCall(CallType.AUDIO, CallScope.PERSON, bob.userId)
        val callId = bob.waitFor("call:incoming").getString("callId")
        bob.emit("call:accept", JSONObject().put("callId", callId))
        await { CallController.phase() == CallPhase.ACTIVE }
        return open(callId).also { s -> await { s.grid.childCount == 2 } }
    }

    /** Bob calls me; the screen opens on the ringing call. */
    private fun ringing(accept: Boolean): CallActivity {
        val callId = bob.emit("call:initiate", JSONObject().put("targetId", me).put("type", "audio")
            .put("scope", "person")).getString("callId")
        await { CallController.phase() == CallPhase.INCOMING }
        return open(callId, accept)
    }

    /** Texts of the TextViews (Buttons included) under [v] that are visible. */
    private fun shown(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { shown(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test fun muteCameraAndRoute() {
        // Wired headphones without a microphone and an A2DP-only speaker: the call plays on the
        // headphones.
        fun device(type: Int) = AudioDeviceInfoBuilder.newBuilder().setType(type).build()
        val audio = app.getSystemService(AudioManager::class.java)!!
        val headphones = device(AudioDeviceInfo.TYPE_WIRED_HEADPHONES)
        shadowOf(audio).setOutputDevices(listOf(headphones, device(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)))
        shadowOf(audio).setAvailableCommunicationDevices(listOf(device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE), headphones))
        val s = inCall()
        assertEquals(AudioDeviceInfo.TYPE_WIRED_HEADPHONES, audio.communicationDevice?.type)
        s.muteButton.performClick()
        await { "Alice  (muted)" in shown(s.grid) }
        s.videoButton.performClick()
        await { CallController.me()?.video == true }
        s.routeButton.performClick()
        assertNotEquals("Audio", s.routeButton.text.toString())
    }

    @Test fun chatLinesSentAndReceivedAppearInTheList() {
        val s = inCall()
        s.messageInput.setText("hello")
        s.sendButton.performClick()
        assertEquals("", s.messageInput.text.toString())
        // Bob answers once my line has reached him, so the server orders the two lines.
        assertEquals("hello", bob.waitFor("call:message:new").getString("text"))
        bob.emit("call:message", JSONObject().put("callId", CallController.callId).put("text", "hi"))
        await { shown(s.chatList) == listOf("Alice: hello", "Bob: hi") }
    }

    @Test fun addPanelListsCandidatesAndTapInvites() {
        // Candidates come sorted by id, 20 a page: a leading "0" and a falling number put this
        // run's Carol on the first page whatever other users the shared backend knows.
        val name = "Carol $run"
        val carol = TestEnv.peer("0carol-${9_999_999_999_999 - System.currentTimeMillis()}", name)
        val s = inCall()
        s.addButton.performClick()
        await { name in shown(s.candidateList) }
        (0 until s.candidateList.childCount).map(s.candidateList::getChildAt)
            .first { name in shown(it) }.performClick()
        await { ShadowToast.showedToast("$name invited") }
        assertTrue(name !in shown(s.candidateList))
        assertEquals(CallController.callId, carol.waitFor("call:incoming").getString("callId"))
    }

    @Test fun handShowsOnMyTileAndReachesThePeer() {
        val s = inCall()
        s.handButton.performClick()
        assertTrue(bob.waitFor("call:hand:state").getBoolean("raised"))
        await { "✋" in shown(s.grid) }
    }

    @Test fun shareTogglesTheButton() {
        val s = inCall()
        s.shareButton.performClick()
        await { s.shareButton.text == "Stop sharing" }
        assertEquals(me, bob.waitFor("call:share:state").getString("sharerUserId"))
        s.shareButton.performClick()
        await { s.shareButton.text == "Share" }
        assertNull(CallController.snapshot?.sharerUserId)
    }

    @Test fun reactionsGoOutAndComeInAsToasts() {
        val s = inCall()
        s.reactButton.performClick()
        assertEquals("👍", bob.waitFor("call:reaction:new").getString("emoji"))
        bob.emit("call:reaction", JSONObject().put("callId", CallController.callId).put("emoji", "🎉"))
        await { ShadowToast.showedToast("Bob 🎉") }
    }

    @Test fun hangUpEndsTheCallAndClosesTheScreen() {
        val s = inCall()
        s.hangupButton.performClick()
        await { s.isFinishing }
        assertEquals("ended", bob.waitFor("call:ended").getString("reason"))
    }

    @Test fun incomingCallIsAnsweredWithTheButton() {
        val s = ringing(accept = false)
        assertEquals(listOf("Answer", "Decline"), shown(s.answerButton) + shown(s.declineButton))
        assertEquals("Incoming call · Bob", s.status.text.toString())
        s.answerButton.performClick()
        bob.waitFor("call:accepted")
        await { CallController.phase() == CallPhase.ACTIVE && s.answerButton.visibility == View.GONE }
    }

    @Test fun acceptExtraAnswersOnOpen() {
        val s = ringing(accept = true)
        assertEquals(CallController.callId, bob.waitFor("call:accepted").getString("callId"))
        await { s.status.text.toString() == "In call · Bob" }
    }

    @Test fun declineRejectsAndCloses() {
        val s = ringing(accept = false)
        s.declineButton.performClick()
        assertTrue(s.isFinishing)
        assertEquals("rejected", bob.waitFor("call:ended").getString("reason"))
    }

    @Test fun someoneLeavingAGroupCallLosesTheirTile() {
        val carol = TestEnv.peer("carol-$run", "Carol")
        MBPCall.startCall(CallType.AUDIO, CallScope.GROUP, bob.userId)
        val callId = bob.waitFor("call:incoming").getString("callId")
        bob.emit("call:accept", JSONObject().put("callId", callId))
        await { CallController.phase() == CallPhase.ACTIVE }
        CallManager.addParticipants(listOf(carol.userId)) {}
        carol.waitFor("call:incoming")
        carol.emit("call:accept", JSONObject().put("callId", callId))
        val s = open(callId).also { s -> await { s.grid.childCount == 3 } }
        bob.emit("call:leave", JSONObject().put("callId", callId))
        await { s.grid.childCount == 2 }
    }
}
