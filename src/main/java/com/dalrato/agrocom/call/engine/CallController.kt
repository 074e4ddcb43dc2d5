/*
 * Holds the process-wide state of the current call and sends changes to UI observers on the main
 * thread. Each apply method builds a modified copy of the snapshot, then notifyUpdated posts that
 * snapshot and its derived phase to every observer. Chat messages live in a separate list that
 * outlasts snapshot replacements until finish or reset clears it. Partial updates quietly return
 * until applySnapshot has supplied a snapshot.
 */
package com.dalrato.agrocom.call.engine

import android.os.Handler
import android.os.Looper
import com.dalrato.agrocom.call.domain.CallMessage
import com.dalrato.agrocom.call.domain.CallParticipant
import com.dalrato.agrocom.call.domain.CallSnapshot
import com.dalrato.agrocom.call.domain.ParticipantState
import com.dalrato.agrocom.call.domain.ServerCallState
import com.dalrato.agrocom.call.util.Logger
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Процессный синглтон состояния звонка. Единый источник правды; наблюдатели получают
 * обновления в main-потоке.
 */
object CallController {
    private const val TAG = "CallController"

    /**
     * Every change in this object assigns a new copy instead of editing the current snapshot.
     */
    @Volatile var snapshot: CallSnapshot? = null
        private set
    @Volatile var myUserId: String? = null

    /** Звонок инициирован нами (отличает OUTGOING от INCOMING). */
    @Volatile private var outgoing: Boolean = false

    private val main = Handler(Looper.getMainLooper())

    /** UI-колбэки — вызываются в main. */
    interface Observer {
        fun onCallUpdated(snapshot: CallSnapshot, phase: CallPhase)
        fun onCallEnded(callId: String, reason: String)
        /** Пришло сообщение чата. */
        fun onCallMessage(message: CallMessage) {}
        /** Пришла реакция. */
        fun onReaction(userId: String, emoji: String) {}
        /** Зашёл новый участник, не равный мне. */
        fun onParticipantJoined(name: String) {}
    }
    /**
     * A copy-on-write set lets observers be added or removed while a broadcast loop iterates over
     * it. It also holds each observer only once.
     */
    private val observers = CopyOnWriteArraySet<Observer>()

    /** Чат текущего звонка; накапливается за время звонка и очищается при его завершении. */
    private val messages = CopyOnWriteArrayList<CallMessage>()
    fun messages(): List<CallMessage> = messages.toList()

    /** Id активного звонка или null. */
    val callId: String?
        get() = snapshot?.callId

    fun addObserver(o: Observer) {
        observers.add(o)
        // Поздняя регистрация — сразу пушим текущий снимок.
        snapshot?.let { s -> main.post { o.onCallUpdated(s, phase()) } }
    }
    fun removeObserver(o: Observer): Boolean = observers.remove(o)

    /** Полный снимок звонка; сообщения из снимка берутся, только если чат ещё пуст. */
    fun applySnapshot(snap: CallSnapshot, outgoing: Boolean? = null) {
        // Passing null keeps the previous direction flag, so a later server snapshot does not turn
        // an outgoing call into an incoming one.
        if (outgoing != null) this.outgoing = outgoing
        snapshot = snap
        // Snapshot messages only seed an empty chat. Once messages exist, snapshot copies are
        // ignored, which avoids duplicates.
        if (messages.isEmpty() && snap.messages.isNotEmpty()) messages.addAll(snap.messages)
        Logger.d(TAG, "snapshot callId=${snap.callId} state=${snap.state} parts=${snap.participants.size}")
        notifyUpdated()
    }

    /** Кто сейчас показывает экран. null sharerUserId = никто. */
    fun applyShareState(sharerUserId: String?, sharerUid: Int) {
        val s = snapshot ?: return
        snapshot = s.copy(sharerUserId = sharerUserId, sharerUid = if (sharerUserId == null) null else sharerUid)
        notifyUpdated()
    }

    /** Участник поднял/опустил руку. */
    fun applyHandState(userId: String, raised: Boolean) {
        val s = snapshot ?: return
        val p = s.participant(userId) ?: return
        snapshot = s.withParticipant(p.copy(handRaised = raised))
        notifyUpdated()
    }

    /** Новое сообщение чата — хранится, дедуп по id, рассылается. */
    fun addMessage(message: CallMessage) {
        // A message id that is already stored is ignored, so repeated deliveries reach observers
        // only once.
        if (messages.any { it.id == message.id }) return
        messages.add(message)
        observers.forEach { o -> main.post { o.onCallMessage(message) } }
    }

    /** Реакция — без хранения, просто рассылка. */
    fun emitReaction(userId: String, emoji: String) {
        observers.forEach { o -> main.post { o.onReaction(userId, emoji) } }
    }

    /** Мержим участника в снимок; о новом участнике рассылаем «зашёл». */
    fun applyParticipant(updated: CallParticipant) {
        val s = snapshot ?: return
        val wasMissing = s.participant(updated.userId) == null
        // Known users go through withParticipant, and unknown ones are appended to the end of the
        // list.
        snapshot = if (!wasMissing) s.withParticipant(updated) else s.copy(participants = s.participants + updated)
        // No join notice is sent for myself or for a participant with a blank name. Main-thread
        // posts run in order, so onParticipantJoined arrives before the matching onCallUpdated.
        if (wasMissing && updated.userId != myUserId && updated.fullName.isNotBlank()) {
            observers.forEach { o -> main.post { o.onParticipantJoined(updated.fullName) } }
        }
        notifyUpdated()
    }

    /** Удаляем участника из снимка. */
    fun removeParticipant(userId: String) {
        val s = snapshot ?: return
        // An id that is not in the list leaves participants unchanged, but observers are still
        // notified.
        snapshot = s.copy(participants = s.participants.filterNot { it.userId == userId })
        notifyUpdated()
    }

    /** Завершить текущий звонок. */
    fun end(reason: String) {
        // With no snapshot there is no call, so end does nothing and no onCallEnded is sent.
        val id = snapshot?.callId ?: return
        finish(id, reason)
    }

    /** Завершить звонок: сбрасывает состояние и чат, рассылает onCallEnded. */
    fun finish(callId: String, reason: String) {
        Logger.d(TAG, "finish callId=$callId reason=$reason")
        // Once the snapshot is cleared, notifyUpdated and renotify send nothing until the next
        // applySnapshot, and phase reports IDLE.
        snapshot = null
        outgoing = false
        messages.clear()
        observers.forEach { o -> main.post { o.onCallEnded(callId, reason) } }
    }

    /** Сброс состояния без уведомления наблюдателей. */
    fun reset() {
        snapshot = null; outgoing = false; messages.clear()
    }

    fun me(): CallParticipant? = myUserId?.let { snapshot?.participant(it) }
    fun counterpart(): CallParticipant? = snapshot?.participants?.firstOrNull { it.userId != myUserId }

    /** UI-фаза из снимка; incoming/outgoing различаем по флагу outgoing. */
    fun phase(): CallPhase {
        val s = snapshot ?: return CallPhase.IDLE
        return when (s.state) {
            ServerCallState.INITIATED, ServerCallState.RINGING ->
                if (outgoing) CallPhase.OUTGOING else CallPhase.INCOMING
            ServerCallState.ACTIVE -> {
                val mine = me()?.state
                if (mine != null && mine != ParticipantState.ACTIVE) CallPhase.CONNECTING else CallPhase.ACTIVE
            }
            ServerCallState.ENDED, ServerCallState.MISSED, ServerCallState.REJECTED -> CallPhase.ENDED
        }
    }

    /** Форс-перерасчёт UI без изменения snapshot. */
    fun renotify() = notifyUpdated()

    private fun notifyUpdated() {
        val s = snapshot ?: return
        // Snapshot and phase are read once here, so every observer gets the same pair even if
        // state changes before the posts run.
        val phase = phase()
        observers.forEach { o -> main.post { o.onCallUpdated(s, phase) } }
    }
}
