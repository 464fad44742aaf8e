/*
 * Defers calling a callback with a stored Result, for example via Handler.post.
 */
package com.lorvemex.android.sdk

class ResultCallbackRunnable (
    val callback: (Result<Any, Error>) -> Unit,
    val result: Result<Any, Error>
) : Runnable {
    override fun run() {
        callback.invoke(result)
    }
}
