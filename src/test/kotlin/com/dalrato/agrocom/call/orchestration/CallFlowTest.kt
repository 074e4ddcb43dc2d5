package com.dalrato.agrocom.call.orchestration

import android.app.Notification
import android.app.PendingIntent
import android.os.Bundle
import android.os.Looper
import com.dalrato.agrocom.call.TestEnv
import com.dalrato.agrocom.call.TestEnv.await
import com.dalrato.agrocom.call.api.MBPCall
import com.dalrato.agrocom.call.domain.CallMessage
import com.dalrato.agrocom.call.domain.CallScope
import com.dalrato.agrocom.call.domain.CallSnapshot
import com.dalrato.agrocom.call.domain.CallType
import com.dalrato.agrocom.call.engine.CallController
import com.dalrato.agrocom.call.engine.CallPhase
import com.dalrato.agrocom.call.firebase.CallFirebaseService
import com.dalrato.agrocom.call.service.MBPCallService
import com.dalrato.agrocom.call.session.IncomingStore
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CallFlowTest {
    @Before fun setUp() { TestEnv.setUp() }

    private fun notification(): Notification? =
        TestEnv.services[MBPCallService::class.java]?.let { shadowOf(it.get()).lastForegroundNotification }

    private fun text(n: Notification?) = n?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    private fun push(vararg data: Pair<String, String>, title: String? = null) {
        val bundle = Bundle().apply {
            data.forEach { (k, v) -> putString(k, v) }
            title?.let { putString("gcm.n.e", "1"); putString("gcm.n.title", it); putString("gcm.n.body", "b") }
        }
        Robolectric.buildService(CallFirebaseService::class.java).create().get().onMessageReceived(RemoteMessage(bundle))
    }

    private fun incomingPush(callId: String, caller: String) =
        push("notificationType" to "incoming_call", "callId" to callId, "callScope" to "person", "callType" to "audio", "callerName" to caller)

    /** alice calls bob, who answers with his own device. */
    private fun activeCall(scope: CallScope = CallScope.PERSON): Pair<TestEnv.Peer, String> {
        TestEnv.signIn("alice")
        val bob = TestEnv.peer("bob")
        MBPCall.startCall(CallType.VIDEO, scope, "bob", "Bob")
        val callId = bob.waitFor("call:incoming").getString("callId")
        await { CallController.phase() == CallPhase.OUTGOING }
        bob.emit("call:accept", JSONObject().put("callId", callId))
        await { CallController.phase() == CallPhase.ACTIVE && text(notification()) == "Ongoing call" }
        return bob to callId
    }

    @Test fun outgoingCallRingsJoinsMediaAndGoesActiveWhenAnswered() {
        TestEnv.signIn("alice")
        val bob = TestEnv.peer("bob")
        MBPCall.startCall(CallType.AUDIO, CallScope.PERSON, "bob", "Bob")
        val callId = bob.waitFor("call:incoming").getString("callId")
        await { text(notification()) == "Calling…" }
        assertEquals(CallPhase.OUTGOING, CallController.phase())
        await { CallManager.agora?.channel == CallController.snapshot!!.channel }
        bob.emit("call:accept", JSONObject().put("callId", callId))
        await { CallController.phase() == CallPhase.ACTIVE && text(notification()) == "Ongoing call" }
    }

    @Test fun startCallGatesBlockWithTheirLogLine() {
        fun blockedWith(msg: String) = assertTrue(ShadowLog.getLogsForTag("CallSDK").any { it.msg.contains(msg) })
        MBPCall.startCall(CallType.AUDIO, CallScope.PERSON, "bob")
        blockedWith("startCall blocked — not authenticated")
        TestEnv.signIn("alice")
        MBPCall.startCall(CallType.AUDIO, CallScope.PERSON, " ")
        blockedWith("startCall blocked — targetId is required.")
        TestEnv.setUp(appId = " ")
        MBPCall.setAuthToken(TestEnv.jwt("alice"))
        MBPCall.startCall(CallType.AUDIO, CallScope.PERSON, "bob")
        blockedWith("startCall blocked — invalid manifest config")
        TestEnv.resetManifestCache()
        assertNull(CallController.snapshot)
    }

    @Test fun busyCalleeIsReportedAndNoCallStarts() {
        TestEnv.peer("bob").emit("call:initiate", JSONObject().put("targetId", "carol"))
        TestEnv.signIn("alice")
        MBPCall.startCall(CallType.AUDIO, CallScope.PERSON, "bob")
        await { ShadowLog.getLogsForTag("CallSDK").any { it.msg.contains("callee busy") } }
        assertNull(CallController.snapshot)
    }

    @Test fun incomingPushRingsAndAnswerAcceptsTheCall() {
        val bob = TestEnv.peer("bob")
        TestEnv.signIn("alice")
        val callId = bob.emit("call:initiate", JSONObject().put("targetId", "alice")).getString("callId")
        incomingPush(callId, "Bob")
        await { notification()?.extras?.getParcelable<PendingIntent>(Notification.EXTRA_ANSWER_INTENT) != null }
        assertEquals("Bob", notification()!!.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Bob", IncomingStore.load(RuntimeEnvironment.getApplication(), callId)!!.callerName)
        // Silencing the ringtone keeps the incoming call's notification.
        MBPCallService.silence(RuntimeEnvironment.getApplication())
        await { notification()?.extras?.getParcelable<PendingIntent>(Notification.EXTRA_ANSWER_INTENT) != null }
        CallManager.accept(callId)
        bob.waitFor("call:accepted")
        await { CallController.phase() == CallPhase.ACTIVE && CallManager.agora?.channel != null }
    }

    @Test fun declineFromTheNotificationRejectsAtTheServer() {
        val bob = TestEnv.peer("bob")
        TestEnv.signIn("alice")
        val callId = bob.emit("call:initiate", JSONObject().put("targetId", "alice")).getString("callId")
        incomingPush(callId, "Bob")
        await { notification() != null }
        notification()!!.extras.getParcelable<PendingIntent>(Notification.EXTRA_DECLINE_INTENT)!!.send()
        assertEquals("rejected", bob.waitFor("call:ended").getString("reason"))
        await { TestEnv.services.isEmpty() }
    }

    @Test fun cancelPushAndRingTimeoutStopRinging() {
        TestEnv.signIn("alice")
        incomingPush("c-cancel", "Zed")
        await { notification() != null }
        push("notificationType" to "cancel_call", "callId" to "c-cancel")
        await { TestEnv.services.isEmpty() }
        incomingPush("c-timeout", "Zed")
        await { notification() != null }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45))
        await { TestEnv.services.isEmpty() }
        assertNull(CallManager.pendingIncomingFor("c-timeout"))
    }

    @Test fun otherPushGoesToTheHostWithTitleAndBodyMerged() {
        var got: Map<String, String>? = null
        MBPCall.onUnhandledPush = { got = it }
        push("kind" to "promo", title = "Hello")
        MBPCall.onUnhandledPush = null
        assertEquals(mapOf("kind" to "promo", "title" to "Hello", "body" to "b"), got)
    }

    @Test fun incomingCallOnTheSocketRings() {
        TestEnv.signIn("alice")
        TestEnv.peer("bob").emit("call:initiate", JSONObject().put("targetId", "alice"))
        await { CallController.phase() == CallPhase.INCOMING && notification() != null }
        assertEquals("bob", CallController.snapshot!!.createdBy)
    }

    @Test fun hangupFromTheNotificationEndsTheCallForBoth() {
        val (bob, _) = activeCall()
        notification()!!.extras.getParcelable<PendingIntent>(Notification.EXTRA_HANG_UP_INTENT)!!.send()
        bob.waitFor("call:ended")
        await { TestEnv.services.isEmpty() }
        assertNull(CallManager.agora)
        assertEquals(CallPhase.IDLE, CallController.phase())
    }

    @Test fun serverPushesReachTheController() {
        val (bob, callId) = activeCall(CallScope.GROUP)
        val reactions = mutableListOf<String>()
        CallController.addObserver(object : CallController.Observer {
            override fun onCallUpdated(snapshot: CallSnapshot, phase: CallPhase) = Unit
            override fun onCallEnded(callId: String, reason: String) = Unit
            override fun onReaction(userId: String, emoji: String) { reactions += "$userId $emoji" }
        })
        fun snap() = CallController.snapshot!!
        val carol = TestEnv.peer("carol")
        CallManager.addParticipants(listOf("carol")) {}
        await { snap().participant("carol") != null }
        carol.waitFor("call:incoming")
        fun bobSends(event: String, extra: JSONObject.() -> Unit) = bob.emit(event, JSONObject().put("callId", callId).apply(extra))
        bobSends("call:mute") { put("muted", true) }
        await { snap().participant("bob")!!.muted }
        bobSends("call:hand") { put("raised", true) }
        await { snap().participant("bob")!!.handRaised }
        bobSends("call:share:start") {}
        await { snap().sharerUserId == "bob" }
        bobSends("call:message") { put("text", "hi") }
        await { CallController.messages().map(CallMessage::text) == listOf("hi") }
        bobSends("call:reaction") { put("emoji", "👍") }
        await { reactions == listOf("bob 👍") }
        bobSends("call:participant:remove") { put("targetId", "carol") }.also { assertEquals("error", it.getString("status")) }
        com.dalrato.agrocom.call.signaling.CallSignaling.removeParticipant(callId, "carol")
        await { snap().participant("carol") == null }
        bobSends("call:leave") {}
        await { CallController.phase() == CallPhase.IDLE }
    }
}
