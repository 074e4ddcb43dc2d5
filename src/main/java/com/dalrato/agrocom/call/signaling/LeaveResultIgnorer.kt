/*
 * Discards the result of a leave request, whether it is a success or a failure.
 */
package com.dalrato.agrocom.call.signaling

private object LeaveResultIgnorer : (Result<Unit>) -> Unit {
    override fun invoke(result: Result<Unit>) {
        // result is intentionally ignored
    }
}
