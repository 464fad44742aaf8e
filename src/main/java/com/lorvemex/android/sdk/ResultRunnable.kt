/*
 * Defers calling a result callback until a handler runs it.
 */
package com.lorvemex.android.sdk

internal class ResultRunnable(
    val callback: (Result<Any, Error>) -> Unit,
    val result: Result<Any, Error>,
) : Runnable {
    override fun run() {
        callback(result)
    }
}
