/*
 * Runnable that loads an HTML string into a WebView against a base URL and passes the callback a
 * Success with the stored key and WebView pair. If the load throws, it is logged and the callback
 * gets a Failure with Error.Unexpected.
 */
package com.lorvemex.android.sdk

import android.util.Log
import android.webkit.WebView

@Suppress("unused")
class HtmlLoader(
    lorvemex: Lorvemex,
    key: WebViewContext,
    webView: WebView,
    callback: (Result<Pair<WebViewContext, WebView>, Error>) -> Unit,
    baseUrl: String,
    html: String
) : Runnable {

    val key: WebViewContext = key

    val webView: WebView = webView

    val callback: (Result<Pair<WebViewContext, WebView>, Error>) -> Unit = callback

    val baseUrl: String = baseUrl

    val html: String = html

    override fun run() {
        val pair = Pair(key, webView)
        val result: Result<Pair<WebViewContext, WebView>, Error> = try {
            // The MIME type (text/html) and encoding (UTF-8) are fixed, and the null means no
            // history URL. Success only means this call returned, not that the page finished
            // loading.
            webView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null)
            Result.Success(pair)
        } catch (e: Throwable) {
            val error = Error.Unexpected.fromThrowable(e)
            try {
                Log.e("LorvemexSDK", "Unexpected error $error")
            } catch (ignored: Throwable) {}
            Result.Failure(error)
        }
        callback(result)
    }
}
