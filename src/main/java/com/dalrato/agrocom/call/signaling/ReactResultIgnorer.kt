/*
 * Discards the result of a reaction request, whether it is a success or a failure.
 */
package com.dalrato.agrocom.call.signaling

private object ReactResultIgnorer : (Result<Unit>) -> Unit {
    override fun invoke(result: Result<Unit>) {
        // result is intentionally ignored
    }
}
