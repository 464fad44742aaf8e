/*
 * Packages a callback with a pair and calls the callback with that pair when run.
 */
package com.lorvemex.android.sdk

internal class CallbackRunnable(
    val callback: Callback<Any>,
    val pair: Pair<*, *>
) : Runnable {
    override fun run() {
        callback.call(pair)
    }
}
