package com.lorvemex.android.sdk

import android.util.Log
import android.webkit.WebView
import com.lorvemex.android.sdk.ReportAdSupport.ReportAdEvaluator

/**
 * A Runnable class that handles the validation of advertisements using the Lorvemex SDK.
 * It starts the ad validation and schedules a timeout notification.
 *
 * @property lorvemex The Lorvemex SDK instance whose handler schedules the timeout
 * @property callback Handler for processing validation results
 * @property reportAdData The report of the ad
 * @property webView The WebView where the ad is displayed
 * @property scriptUrl The scanning script passed to the ad evaluation
 */
class AdValidationRunnable(
    val lorvemex: Lorvemex,
    val callback: AdResultHandler,
    val reportAdData: ReportAdSupport.ReportAdData,
    val webView: WebView,
    val scriptUrl: ScriptUrl
) : Runnable {

    /**
     * Executes the ad validation process with timeout handling and exception protection.
     *
     * The method runs two protected blocks:
     * 1. Timeout handler
     * 2. Ad validation process
     *
     * Both blocks are wrapped in try-catch blocks to handle exceptions and convert them
     * into appropriate Error types before passing them to the callback.
     */
    override fun run() {
        // The timeout is posted before evaluation starts, so it fires 7 seconds later even if
        // evaluation blocks or throws. TimeoutRunnable reports Success(true), which marks a
        // timeout.
        try {
            // Schedule timeout check after 7 seconds
            Guard.mainHandler.postDelayed(TimeoutRunnable(callback), 7000L)
        } catch (t: Throwable) {
            val unexpected = Error.Unexpected.fromThrowable(t)
            try {
                Log.e("LorvemexSDK", "Unexpected error $unexpected")
            } catch (ignored: Throwable) {
            }
            // Without a scheduled timeout a stalled evaluation would go unreported, so the posting
            // failure is sent at once. Evaluation still runs afterwards.
            callback.handleResult(Result.Failure(unexpected))
        }

        val result: Result<Boolean, Error>? = try {
            // Success(false) means the evaluation finished before the timeout. The ResultConverter
            // passed in maps results delivered through it the same way.
            when (val evaluation = ReportAdEvaluator.evaluateReportAd(reportAdData, webView, scriptUrl, ResultConverter(callback))) {
                // Null means no result is ready yet, so nothing is reported from here.
                null -> null
                is Result.Success -> Result.Success(false)
                is Result.Failure -> Result.Failure(evaluation.error)
            }
        } catch (t: Throwable) {
            val unexpected = Error.Unexpected.fromThrowable(t)
            // Logging is guarded so that a throwing Log call cannot stop the failure result from
            // being returned.
            try {
                Log.e("LorvemexSDK", "Unexpected error $unexpected")
            } catch (ignored: Throwable) {
            }
            Result.Failure(unexpected)
        }
        result?.let { callback.handleResult(it) }
    }

    /**
     * Handler for timeout scenarios during ad validation.
     * Posted to run 7 seconds after the validation is started.
     */
    private class TimeoutRunnable(private val callback: AdResultHandler) : Runnable {

        /**
         * Notifies the callback with a timeout result.
         */
        override fun run() {
            callback.handleResult(Result.Success(true))
        }

    }

    /**
     * Converts validation results from the ad evaluation process
     * to the expected format for the AdResultHandler callback.
     */
    private class ResultConverter(private val callback: AdResultHandler) : (Result<Unit, Error>) -> Unit {

        /**
         * Converts the evaluation result to the expected format and passes it to the callback.
         *
         * @param result The raw validation result from the ad evaluation process
         */
        override fun invoke(result: Result<Unit, Error>) = callback.handleResult(when (result) {
            is Result.Success -> Result.Success(false)
            is Result.Failure -> Result.Failure(result.error)
        })

    }
}
