/*
 * Holds one process-wide application Context for SDK code that has no Context of its own.
 * setContext replaces the single reference and getContext reads it. Both methods catch every
 * Throwable, log it as an Unexpected error and never throw to the caller.
 */
package com.lorvemex.android.sdk

import android.content.Context
import android.util.Log
import java.lang.ref.WeakReference

object AppContextHolder {
    private var contextReference: WeakReference<Context>? = null

    fun setContext(context: Context) {
        try {
            // Only the application context is stored, and weakly, so a passed-in Activity is never
            // retained.
            contextReference = WeakReference(context.applicationContext)
        } catch (t: Throwable) {
            // The wrapper is built only for the log line. When applicationContext throws, the
            // assignment never runs, so the previous reference is kept.
            val error = Error.Unexpected.fromThrowable(t)
            try {
                Log.e("LorvemexSDK", "Unexpected error $error")
            } catch (logError: Throwable) {
            }
        }
    }

    /**
     * Returns null before setContext is called, after the context has been collected, or on any
     * error.
     */
    fun getContext(): Context? {
        val result: Result<Context?, Error> = try {
            Result.Success(contextReference?.get())
        } catch (t: Throwable) {
            val error = Error.Unexpected.fromThrowable(t)
            try {
                Log.e("LorvemexSDK", "Unexpected error $error")
            } catch (logError: Throwable) {
            }
            Result.Failure(error)
        }

        try {
            when (result) {
                is Result.Success -> {
                }
                is Result.Failure -> result.error
            }
        } catch (t: Throwable) {
        }

        // A failure becomes null, so callers cannot tell an error apart from a context that was
        // never set or has been collected.
        return when (result) {
            is Result.Success -> result.value
            is Result.Failure -> null
        }
    }
}
