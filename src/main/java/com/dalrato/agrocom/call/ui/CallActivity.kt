/*
 * The in-call screen, built in code: a status line, the participant grid, the call controls
 * (answer/decline while ringing, hang up, mute, camera, audio route, screen share, hand, reaction),
 * the in-call chat and a paged panel for adding people. It observes CallController for snapshots,
 * chat lines, reactions and joins, and sends every user action to CallManager. Started with
 * EXTRA_ACCEPT=true (Answer from the notification) it answers the call itself; it closes when the
 * call ends.
 */
package com.dalrato.agrocom.call.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import com.dalrato.agrocom.call.R
import com.dalrato.agrocom.call.domain.CallCandidate
import com.dalrato.agrocom.call.domain.CallMessage
import com.dalrato.agrocom.call.domain.CallSnapshot
import com.dalrato.agrocom.call.domain.CallType
import com.dalrato.agrocom.call.engine.CallController
import com.dalrato.agrocom.call.engine.CallPhase
import com.dalrato.agrocom.call.net.CallRestClient
import com.dalrato.agrocom.call.orchestration.CallManager
import com.dalrato.agrocom.call.util.Logger

import kotlin.jvm.internal.Ref

/** In-call screen; see the file header. Views are fields so tests can drive them. */
class CallActivity : Activity(), CallController.Observer {

    /**
     * Every view field is assigned only in buildViews, which onCreate calls before anything else
     * reads these fields.
     */
    internal lateinit var status: TextView
    internal lateinit var grid: ParticipantGridView
    internal lateinit var answerButton: Button
    internal lateinit var declineButton: Button
    internal lateinit var hangupButton: Button
    internal lateinit var muteButton: Button
    internal lateinit var videoButton: Button
    internal lateinit var routeButton: Button
    internal lateinit var shareButton: Button
    internal lateinit var handButton: Button
    internal lateinit var reactButton: Button
    internal lateinit var sendButton: Button
    internal lateinit var messageInput: EditText
    internal lateinit var chatList: LinearLayout
    internal lateinit var addButton: Button
    internal lateinit var candidateList: LinearLayout
    private lateinit var addPanel: ScrollView
    private lateinit var spinner: ProgressBar

    /** The call this screen shows: from the intent, then from each snapshot. */
    private var callId: String? = null

    // Paging state of the add-people panel, shared with AddParticipantsLoadMore.
    private val loading = Ref.BooleanRef()
    /**
     * hasMore starts true and page starts at 1, so the first loadMore asks for page 1. After that,
     * only the success handler that receives these refs moves them forward.
     */
    private val hasMore = Ref.BooleanRef().apply { element = true }
    private val page = Ref.IntRef().apply { element = 1 }
    /**
     * Lazy, so the client is built with this activity only when the add-people panel first loads.
     */
    private val rest by lazy { CallRestClient(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Views must exist before the message replay and before observer registration, because
        // both write into them.
        setContentView(buildViews())
        // Replays chat the controller already holds, so messages sent before this screen opened
        // still appear.
        CallController.messages().forEach(::appendMessage)
        // The intent's id wins; the controller's current call is the fallback.
        callId = intent.getStringExtra(EXTRA_CALL_ID) ?: CallController.callId
        // Opened from a push before any snapshot: the pending offer names the caller.
        if (CallController.snapshot == null) {
            // pendingIncomingFor gives a value only when an offer for this id is pending. In that
            // case the screen shows the ringing phase with the caller's name before any snapshot
            // arrives.
            callId?.let(CallManager::pendingIncomingFor)?.let { showPhase(CallPhase.INCOMING, it.callerName) }
        }
        // Registered after the views exist, because every observer callback touches them.
        CallController.addObserver(this)
        // A recreated screen (rotation) must not answer a second time.
        if (savedInstanceState == null) handleAccept(intent)
    }

    /**
     * Runs when a new intent reaches this existing screen. setIntent keeps getIntent current, and
     * a new id replaces callId before any accept.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        intent.getStringExtra(EXTRA_CALL_ID)?.let { callId = it }
        handleAccept(intent)
    }

    /**
     * Unregistered first, so no controller callback reaches views of a destroyed screen.
     */
    override fun onDestroy() {
        CallController.removeObserver(this)
        super.onDestroy()
    }

    private fun handleAccept(intent: Intent) {
        // Only EXTRA_ACCEPT=true answers the call, and a null callId makes the accept a no-op.
        if (!intent.getBooleanExtra(EXTRA_ACCEPT, false)) return
        Logger.d(TAG, "accept from intent callId=$callId")
        callId?.let(CallManager::accept)
    }

    // -- CallController.Observer ----------------------------------------------------------------

    override fun onCallUpdated(snapshot: CallSnapshot, phase: CallPhase) {
        // ENDED closes the screen before callId or any view is touched.
        if (phase == CallPhase.ENDED) { finish(); return }
        callId = snapshot.callId
        showPhase(phase, CallController.counterpart()?.fullName)
        // The grid shows video tiles only for VIDEO calls and is given my user id along with the
        // participants.
        grid.render(snapshot.participants, snapshot.type == CallType.VIDEO, CallController.myUserId)
        updateShareUi()
    }

    override fun onCallEnded(callId: String, reason: String) = finish()

    override fun onCallMessage(message: CallMessage) = appendMessage(message)

    override fun onReaction(userId: String, emoji: String) {
        // Falls back to the raw userId when the participant is unknown or has a blank name, for
        // example "u42 👍".
        val who = CallController.snapshot?.participant(userId)?.fullName?.ifBlank { null } ?: userId
        toast("$who $emoji")
    }

    override fun onParticipantJoined(name: String) = toast(getString(R.string.call_joined, name))

    // -- UI updates ------------------------------------------------------------------------------

    private fun showPhase(phase: CallPhase, name: String?) {
        // IDLE and CONNECTING share one label.
        val label = getString(when (phase) {
            CallPhase.OUTGOING -> R.string.call_status_outgoing
            CallPhase.INCOMING -> R.string.call_status_incoming
            CallPhase.ACTIVE -> R.string.call_status_active
            CallPhase.ENDED -> R.string.call_status_ended
            CallPhase.IDLE, CallPhase.CONNECTING -> R.string.call_status_connecting
        })
        // A name is appended after a middle dot: with name "B" the status reads "<label> · B".
        status.text = if (name.isNullOrBlank()) label else "$label · $name"
        // Answer and Decline are visible only while the phase is INCOMING.
        val ringing = if (phase == CallPhase.INCOMING) View.VISIBLE else View.GONE
        answerButton.visibility = ringing
        declineButton.visibility = ringing
    }

    /** Share button label: "Stop sharing" while I am the sharer, else "Share". */
    internal fun updateShareUi() {
        shareButton.text = getString(if (iAmSharer()) R.string.call_stop_share else R.string.call_share)
    }

    private fun iAmSharer() = CallController.snapshot?.sharerUserId == CallController.myUserId

    private fun appendMessage(m: CallMessage) {
        chatList.addView(TextView(this).apply { text = "${m.name}: ${m.text}" })
    }

    // -- add participants ------------------------------------------------------------------------

    /** Fetches the next page of candidates, unless one is loading or the last page was short. */
    private fun loadMore() {
        // No call id means there is nothing to list candidates for.
        val id = callId ?: return
        if (loading.element || !hasMore.element) return
        // Set before the request goes out, so scroll events fired while it runs are ignored by the
        // guard above.
        loading.element = true
        spinner.visibility = View.VISIBLE
        // Pages hold 20 entries, and page.element is the page to fetch next. The reply arrives off
        // the UI thread, so both branches are posted back to it.
        rest.candidates(id, page.element, 20) { r ->
            runOnUiThread {
                r.onSuccess(AddParticipantsLoadMore(loading, spinner, hasMore, page, candidateList, this))
                    .onFailure {
                        Logger.w(TAG, "candidates failed: ${it.message}")
                        // Cleared while page and hasMore stay as they are, so a later scroll or
                        // panel open retries the same page.
                        loading.element = false
                        spinner.visibility = View.GONE
                        toast(getString(R.string.call_load_people_failed))
                    }
            }
        }
    }

    /** One candidate row (round avatar + name); a tap invites the person and drops the row. */
    internal fun addCandidateRow(list: LinearLayout, candidate: CallCandidate) {
        // The row is removed only after the server accepts the addition. On failure it stays and a
        // toast shows the error text, or a generic message when there is none.
        list.addView(candidateRow(this, candidate, CallActivityClipOutline()) { row ->
            CallManager.addParticipants(listOf(candidate.userId)) { r ->
                runOnUiThread {
                    r.onSuccess {
                        list.removeView(row)
                        toast(getString(R.string.call_added, candidate.name))
                    }.onFailure { toast(it.message ?: getString(R.string.call_add_failed)) }
                }
            }
        })
    }

    // -- views -----------------------------------------------------------------------------------

    private fun buildViews(): View {
        status = TextView(this).apply { textSize = 18f; setPadding(dp(16), dp(16), dp(16), dp(8)) }
        // The grid asks SharerMatcher which tile is sharing, and the binder draws video through
        // CallManager's engine.
        grid = ParticipantGridView(this).apply {
            isSharing = SharerMatcher
            videoBinder = object : ParticipantGridView.VideoBinder {
                override fun bind(userId: String, uid: Int, container: ViewGroup, local: Boolean) {
                    // Binding is skipped while no engine exists.
                    CallManager.agora?.bindVideo(uid, container, local)
                }
            }
        }
        answerButton = button(R.string.call_answer) { callId?.let(CallManager::accept) }
        declineButton = button(R.string.call_decline) {
            // Declining closes the screen at once, without waiting for the server.
            callId?.let(CallManager::rejectIncoming)
            finish()
        }
        answerButton.visibility = View.GONE
        declineButton.visibility = View.GONE
        hangupButton = button(R.string.call_hangup) { CallManager.end() }
        muteButton = button(R.string.call_mute) { CallManager.setMuted(!(me()?.muted ?: false)) }
        videoButton = button(R.string.call_video) { CallManager.setVideo(!(me()?.video ?: false)) }
        // Shows the output now in use, e.g. WIRED_HEADSET as "Wired headset".
        routeButton = button(R.string.call_route) {
            // A null route leaves the label unchanged.
            CallManager.cycleRoute()?.let { r ->
                routeButton.text = r.name.lowercase().replace('_', ' ').replaceFirstChar(Char::uppercaseChar)
            }
        }
        shareButton = button(R.string.call_share) {
            // Stopping refreshes the label once the stop reports back. Starting hands the result
            // to ShareResultHandler.
            if (iAmSharer()) CallManager.stopShare { runOnUiThread { updateShareUi() } }
            else CallManager.startShare(ShareResultHandler(this))
        }
        handButton = button(R.string.call_hand) { CallManager.raiseHand(!(me()?.handRaised ?: false)) }
        reactButton = button(R.string.call_react) { CallManager.react("👍") }
        addButton = button(R.string.call_add) {
            // Toggles the panel, and loads the first page only when it opens while still empty.
            val show = addPanel.visibility != View.VISIBLE
            addPanel.visibility = if (show) View.VISIBLE else View.GONE
            if (show && candidateList.childCount == 0) loadMore()
        }

        candidateList = vertical()
        spinner = ProgressBar(this).apply { visibility = View.GONE }
        addPanel = ScrollView(this).apply {
            visibility = View.GONE
            addView(vertical().apply { addView(candidateList); addView(spinner) })
            // Reaching the bottom of the list asks for the next page.
            setOnScrollChangeListener { _, _, _, _, _ -> if (!canScrollVertically(1)) loadMore() }
        }

        chatList = vertical()
        messageInput = EditText(this).apply { hint = getString(R.string.call_message_hint) }
        sendButton = button(R.string.call_send) {
            val text = messageInput.text.toString().trim()
            // Whitespace-only input is neither sent nor cleared.
            if (text.isNotEmpty()) {
                CallManager.sendMessage(text)
                messageInput.setText("")
            }
        }
        val inputRow = LinearLayout(this).apply {
            // Zero width with weight 1 lets the input take all width the Send button leaves.
            addView(messageInput, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(sendButton)
        }

        val controls = HorizontalScrollView(this).apply {
            addView(LinearLayout(context).apply {
                listOf(answerButton, declineButton, hangupButton, muteButton, videoButton, routeButton,
                    shareButton, handButton, reactButton, addButton).forEach { addView(it) }
            })
        }
        return vertical().apply {
            addView(status)
            // The grid takes the leftover height; the add panel and the chat have fixed heights of
            // 240dp and 120dp.
            addView(grid, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(addPanel, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(240)))
            addView(ScrollView(context).apply { addView(chatList) },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(120)))
            addView(inputRow)
            addView(controls)
        }
    }

    private fun button(label: Int, onClick: () -> Unit) = Button(this).apply {
        text = getString(label)
        setOnClickListener { onClick() }
    }

    private fun me() = CallController.me()

    private fun vertical() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    /**
     * Truncates toward zero: at density 2.75, dp(16) is 44 and dp(1) is 2.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    companion object {
        private const val TAG = "CallActivity"
        // Intent extra keys: the call to show, and whether opening the screen should answer it.
        const val EXTRA_CALL_ID = "callId"
        const val EXTRA_ACCEPT = "accept"
    }
}
