/*
 * invoke delegates to handleWebViewResult, which pairs a successful WebView with keyAlt and passes
 * a failure's error through unchanged. It turns any throwable into a logged Error.Unexpected and
 * then calls callbackAlt once. The Lorvemex argument is not stored.
 */
package com.lorvemex.android.sdk

import android.util.Log
import android.webkit.WebView

class WebViewPairCallbackAlt(lorvemex: Lorvemex, callback: (Result<Pair<WebViewContext, WebView>, Error>) -> Unit, keyAlt: WebViewContext) : (Result<WebView, Error>) -> Unit {

    val callbackAlt: (Result<Pair<WebViewContext, WebView>, Error>) -> Unit = callback

    val keyAlt: WebViewContext = keyAlt

    fun handleWebViewResult(result: Result<WebView, Error>) {
        val pairResult: Result<Pair<WebViewContext, WebView>, Error> = try {
            when (result) {
                is Result.Success -> {
                    val value: WebView = result.value
                    Result.Success(Pair(keyAlt, value))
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
        // This call sits outside the try, so a throw from callbackAlt reaches the caller.
        callbackAlt(pairResult)
    }

    override fun invoke(result: Result<WebView, Error>) {
        handleWebViewResult(result)
    }
}
