/*
 * Both success and failure results end here with no effect.
 */
package com.dalrato.agrocom.call.signaling

// Default callback: the result is ignored.
internal object StopShareResultIgnorer : (Result<Unit>) -> Unit {
    override fun invoke(it: Result<Unit>) { }
}
