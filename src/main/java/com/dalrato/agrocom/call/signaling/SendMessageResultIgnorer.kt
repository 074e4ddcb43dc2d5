/*
 * Drops sent messages and failures alike, so a send that uses this callback reports nothing.
 */
package com.dalrato.agrocom.call.signaling

import com.dalrato.agrocom.call.domain.CallMessage

// Default callback: the result is ignored.
internal object SendMessageResultIgnorer : (Result<CallMessage>) -> Unit {
    override fun invoke(it: Result<CallMessage>) { }
}
