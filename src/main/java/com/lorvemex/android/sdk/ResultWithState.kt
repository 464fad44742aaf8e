/*
 * Pairs an operation result, either Unit or an Error, with an SdkState; both are read-only.
 */
package com.lorvemex.android.sdk

class ResultWithState(
    result: Result<Unit, Error>,
    state: SdkState
) {
    val result: Result<Unit, Error> = result
    val state: SdkState = state
}
