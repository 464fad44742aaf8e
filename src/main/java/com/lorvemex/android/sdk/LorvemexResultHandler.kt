/*
 * Handles the result of an SDK operation. A failure is logged and, when Werror.fromError yields a
 * report, reported with the current SDK config. A success skips this step. In both cases, the
 * optional completion then receives the same result on the main handler.
 */
package com.lorvemex.android.sdk

import android.util.Log
import kotlin.concurrent.withLock

internal class LorvemexResultHandler(
    val lorvemex: Lorvemex,
    val completion: Completion<Result<Any, Error>>?
) : (Result<Any, Error>) -> Unit {

    private fun handleResult(result: Result<Any, Error>) {
        // Any throwable from reporting is caught, so it neither reaches the caller nor keeps the
        // completion from running.
        try {
            when (result) {
                is Result.Success -> {}
                is Result.Failure -> {
                    val error = result.error
                    // The lock is held only while reading the config, not during logging or
                    // reporting.
                    val config = lorvemex.lock.withLock { lorvemex.config.sdkConfig }
                    Log.e("LorvemexSDK", "Error: <${error.localizedMessage ?: "No description"}>")
                    Werror.fromError(
                        error,
                        config,
                        Lorvemex.debugIdInApp
                    )
                        ?.let { Lorvemex.reportWerror(it, config) }
                }
            }
        } catch (_: Throwable) {
        }
        // This post sits after the try block, so the completion still runs when reporting throws;
        // with a null completion, nothing is posted.
        completion?.let { Guard.mainHandler.post(CompletionRunnable(it, result)) }
    }

    override fun invoke(result: Result<Any, Error>) {
        handleResult(result)
    }

    class CompletionRunnable(
        val completion: Completion<Result<Any, Error>>,
        val result: Result<Any, Error>,
    ) : Runnable {
        override fun run() {
            completion.done(result)
        }
    }
}
