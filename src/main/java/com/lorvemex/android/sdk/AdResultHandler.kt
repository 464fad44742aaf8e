package com.lorvemex.android.sdk

import android.util.Log
import android.webkit.WebView
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * A handler class that processes the result of ad validation.
 * This class manages the ad validation result and handles cleanup of observers.
 */
class AdResultHandler(
    val lorvemex: Lorvemex,
    val callback: (Result<Unit, Error>) -> Unit,
    val lock: ReentrantLock,
    val webView: WebView
) : (Result<Boolean, Error>) -> Unit {

    /**
     * Processes ad validation results.
     * Removes the observer under the lock and converts errors into a failure result.
     */
    fun handleResult(it: Result<Boolean, Error>) {
        // Any throw here, including from the lock or the removal, becomes one Unexpected failure
        // for the callback.
        val callbackResult: Result<Unit, Error>? = try {
            // Attempt to remove the observer associated with the WebView
            val shouldCallback = lock.withLock { lorvemex.observers.remove(webView) }
            // shouldCallback is true only for the call that actually removed the observer. A
            // result arriving after another one already removed it is dropped.
            when (it) {
                is Result.Success -> when {
                    // Ad validation finished before the timeout
                    !it.value -> if (shouldCallback) Result.Success(Unit) else null
                    // Ad validation timed out
                    shouldCallback -> Result.Failure(Error.ReportAdTimedOut)
                    // No callback needed if shouldCallback is false
                    else -> null
                }
                is Result.Failure -> if (shouldCallback) Result.Failure(it.error) else null
            }
        } catch (t: Throwable) {
            // Handle unexpected errors by converting them to a Result.Failure
            val unexpected = Error.Unexpected.fromThrowable(t)
            // Logging is guarded so that a throwing Log call cannot block delivery of the failure.
            try {
                Log.e("LorvemexSDK", "Unexpected error $unexpected")
            } catch (ignored: Throwable) {
            }
            Result.Failure(unexpected)
        }

        // Null means the result was dropped, so the callback is not called.
        callbackResult?.let { callback(it) }
    }

    /**
     * Entry point for handling ad validation results.
     * Delegates to the handleResult method.
     *
     * @param it The validation result from the ad evaluation process
     */
    override fun invoke(it: Result<Boolean, Error>) {
        handleResult(it)
    }

}
