/*
 * Adapts a callback that expects a key and WebView pair so it accepts a bare WebView result.
 * invoke forwards to handleResult, which pairs a success with the stored key and passes a
 * failure's error through unchanged. An exception thrown while building the result is logged and
 * delivered as Error.Unexpected.
 */
package com.lorvemex.android.sdk

import android.util.Log
import android.webkit.WebView

/**
 * Turns a WebView result into a (context, WebView) pair for callback. The lorvemex argument is not
 * stored.
 */
class WebViewPairCallback(lorvemex: Lorvemex, callback: (Result<Pair<WebViewContext, WebView>, Error>) -> Unit, key: WebViewContext) : (Result<WebView, Error>) -> Unit {

    val callback: (Result<Pair<WebViewContext, WebView>, Error>) -> Unit = callback

    val key: WebViewContext = key

    fun handleResult(result: Result<WebView, Error>) {
        val pairResult: Result<Pair<WebViewContext, WebView>, Error> = try {
            when (result) {
                is Result.Success -> {
                    val value: WebView = result.value
                    Result.Success(Pair(key, value))
                }
                is Result.Failure -> {
                    Result.Failure(result.error)
                }
            }
        }
        catch (e: Throwable) {
            val error = Error.Unexpected.fromThrowable(e)
            try {
                Log.e("LorvemexSDK", "Unexpected error $error")
            } catch (ignored: Throwable) {}
            Result.Failure(error)
        }
        // This call sits outside the try, so an exception thrown by the callback itself reaches
        // the caller and is not converted into an error.
        callback(pairResult)
    }

    override fun invoke(result: Result<WebView, Error>) {
        handleResult(result)
    }
}
