/*
 * Event-name strings for call signaling, split into two nested objects. C holds request-style
 * names such as initiate, accept and mute, and S holds past-tense or state-style names such as
 * accepted, ended and share state. Every value starts with "call:" and uses colon-separated
 * segments. As const val, each value is copied into the code that uses it, so editing a string
 * changes every event name that is sent or matched.
 */
package com.dalrato.agrocom.call.signaling

// ─────────────────────────────────────────────────────────────────────────────
// SIGNALING КОНТРАКТ
// ─────────────────────────────────────────────────────────────────────────────

object CallEvents {
    object C {
        const val INITIATE  = "call:initiate"
        const val ACCEPT    = "call:accept"
        const val JOIN      = "call:join"        // присоединиться к существующей встрече
        const val REJECT    = "call:reject"
        const val LEAVE     = "call:leave"       // покинуть встречу (встреча продолжается)
        const val END       = "call:end"         // принудительно завершить всё
        // ── Meeting ───────────────────────────────────────────────────────
        const val SESSION          = "call:session"
        const val MUTE             = "call:mute"
        const val VIDEO            = "call:video"
        /**
         * The participant names add a third segment, for example "call:participant:add", so a
         * handler matching only on a two-part prefix would not tell them apart.
         */
        const val ADD_PARTICIPANT  = "call:participant:add"
        const val REMOVE_PARTICIPANT = "call:participant:remove"
        const val HEARTBEAT        = "call:heartbeat"
        // ── Screen Share ──────────────────────────────────────────────────
        const val SHARE_START = "call:share:start"
        const val SHARE_STOP  = "call:share:stop"
        // ── Hand Raise ────────────────────────────────────────────────────
        const val HAND = "call:hand"
        // ── Meeting Chat ──────────────────────────────────────────────────
        const val MESSAGE = "call:message"
        // ── Emoji Reactions ───────────────────────────────────────────────
        const val REACTION = "call:reaction"
    }

    /**
     * Most S names mirror a C name with a changed suffix, for example ACCEPT "call:accept" becomes
     * ACCEPTED "call:accepted", and MESSAGE "call:message" becomes MESSAGE_NEW "call:message:new".
     */
    object S {
        // base call events
        const val INCOMING          = "call:incoming"
        const val RINGING           = "call:ringing"
        const val ACCEPTED          = "call:accepted"
        const val REJECTED          = "call:rejected"
        const val ENDED             = "call:ended"
        const val BUSY              = "call:busy"
        const val ERROR             = "call:error"
        // ── Meeting ───────────────────────────────────────────────────────
        const val SESSION_STATE         = "call:session:state"
        const val PARTICIPANT_JOINED    = "call:participant:joined"
        const val PARTICIPANT_LEFT      = "call:participant:left"
        const val PARTICIPANT_UPDATED   = "call:participant:updated"
        /**
         * This differs from C.REMOVE_PARTICIPANT "call:participant:remove" only by the trailing
         * "d", so an exact string comparison is needed to tell the two apart.
         */
        const val PARTICIPANT_REMOVED   = "call:participant:removed"
        // ── Screen Share ──────────────────────────────────────────────────
        const val SHARE_STATE = "call:share:state"
        // ── Hand Raise ────────────────────────────────────────────────────
        const val HAND_STATE = "call:hand:state"
        // ── Meeting Chat ──────────────────────────────────────────────────
        const val MESSAGE_NEW = "call:message:new"
        // ── Emoji Reactions ───────────────────────────────────────────────
        const val REACTION_NEW = "call:reaction:new"
    }
}
