/*
 * Groups the string event names of a live-stream protocol, all prefixed "stream:", into two nested
 * objects for use with SocketClient's emit, on and off. Socket.IO matches events by exact name, so
 * changing a value stops it matching whatever the other side sends or listens for.
 */
package com.dalrato.agrocom.call.signaling

object StreamEvents {
    /**
     * C holds imperative names such as start, join, mute, comment and heartbeat.
     */
    object C {
        const val START           = "stream:start"
        const val GOLIVE          = "stream:golive"
        const val JOIN            = "stream:join"
        const val LEAVE           = "stream:leave"
        const val END             = "stream:end"
        const val SESSION         = "stream:session"
        const val ADD_MEMBER      = "stream:member:add"
        const val REMOVE_MEMBER   = "stream:member:remove"
        const val PROMOTE_COHOST  = "stream:cohost:promote"
        const val MUTE            = "stream:mute"
        const val BAN             = "stream:ban"
        const val COMMENT         = "stream:comment"
        const val REACTION        = "stream:reaction"
        const val HEARTBEAT       = "stream:heartbeat"
    }

    /**
     * S holds past-tense and state names such as started, kicked and ended, plus stats and error.
     */
    object S {
        const val STARTED         = "stream:started"
        const val SESSION_STATE   = "stream:session:state"
        const val STATS           = "stream:stats"
        const val COMMENT_NEW     = "stream:comment:new"
        const val REACTION_NEW    = "stream:reaction:new"
        const val MEMBER_ADDED    = "stream:member:added"
        const val MEMBER_REMOVED  = "stream:member:removed"
        const val MEMBER_MUTED    = "stream:member:muted"
        const val COHOST_PROMOTED = "stream:cohost:promoted"
        const val COHOST_STATE    = "stream:cohost:state"
        const val KICKED          = "stream:kicked"
        const val ENDED           = "stream:ended"
        const val ERROR           = "stream:error"
    }
}
