/*
 * Carries one offered call's id, type, scope, caller identity and a context id.
 */
package com.dalrato.agrocom.call.domain

data class IncomingCall(
    val callId: String,
    val type: CallType,
    val scope: CallScope,
    val callerId: String,
    val callerName: String,
    val callerAvatar: String,
    val contextId: String,
)
