package com.lorvemex.android.sdk

import android.util.Log
import com.lorvemex.android.sdk.Result.Failure

/**
 * Usable as a (result, config) callback. The completion, when set, gets every result, success or
 * failure, even when no configuration is given.
 */
internal class ResultDispatcher(
    val completion: Completion<Result<Any, Error>>?,
) : (Result<Any, Error>, SdkConfig?) -> Unit {
    override fun invoke(result: Result<Any, Error>, conf: SdkConfig?) {
        try {
            // Failures are logged and reported when a configuration is available
            if (result is Failure) {
                if (conf != null) {
                    (result.error).let { error ->
                        Log.e("LorvemexSDK", "Error: <${error.localizedMessage ?: "No description"}>")
                        Werror.fromError(error, conf, Lorvemex.debugIdInApp)?.let { werror ->
                            Lorvemex.reportWerror(werror, conf)
                        }
                    }
                }
            }
        } catch (throwable: Throwable) {
            // Errors while dispatching are ignored
        }
        // Posted to the main looper, so done runs later on the main thread, also when logging or
        // reporting threw.
        completion?.let { technicalErrorOptionalCompletion ->
            Guard.mainHandler.post(CompletionRunnable(technicalErrorOptionalCompletion, result))
        }
    }

    private class CompletionRunnable(
        private val completion: Completion<Result<Any, Error>>,
        private val result: Result<Any, Error>
    ) : Runnable {
        override fun run() {
            completion.done(result)
        }
    }
}
