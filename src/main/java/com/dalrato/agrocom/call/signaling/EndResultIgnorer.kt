/*
 * Discards the result of an end request, whether it is a success or a failure.
 */
package com.dalrato.agrocom.call.signaling

private object EndResultIgnorer : (Result<Unit>) -> Unit {
    override fun invoke(result: Result<Unit>) {
        // result is intentionally ignored
    }
}
