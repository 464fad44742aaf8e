/*
 * Carries messages from in-WebView JavaScript back to the SDK. postMessage is called on a
 * background thread of the WebView, so it only resolves the registration and WebView and posts a
 * MessagePoster to the main handler, where the body is parsed. Both objects are held weakly, so
 * this interface does not keep them alive; once either is gone the message is dropped. Problems
 * found here are logged and, when the registration's config lists their category, sent as a
 * Werror.
 */
package com.lorvemex.android.sdk

import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.lang.ref.WeakReference
import kotlin.concurrent.withLock

/**
 * entrypoint for in-webview JavaScript messages to the app
 */
@LorvemexAPIRuntime
class WebView_Interface(
    registration: Lorvemex,
    webView: WebView
) {
    /**
     * When cleared, postMessage fails with PostMessageInstanceMissing and returns without posting,
     * since there is no config to report with.
     */
    val registrationRef = WeakReference<Lorvemex?>(registration)

    /**
     * When cleared, postMessage reports PostMessageWebViewMissing through the registration's
     * config instead of posting.
     */
    val webViewRef = WeakReference<WebView?>(webView)

    /**
     * @suppress
     * receives messages posted by in-webview JavaScript
     * details: hands them to the main thread, where Werrors are reported and control messages parsed
     */
    @LorvemexAPIRuntime
    @JavascriptInterface
    fun postMessage(body: String): Unit {
        val (registration: Result<Lorvemex, Error>, errorConfig: SdkConfig?) = try {
            registrationRef.get()
                ?.let { Result.Success<Lorvemex>(it) to null }
                ?: (Result.Failure(Error.PostMessageInstanceMissing) to null)
        } catch (t: Throwable) {
            val unexpectedError = Error.Unexpected.fromThrowable(t)
            try {
                Log.e("LorvemexSDK", "Unexpected error $unexpectedError")
            } catch (t: Throwable) {
                // Do nothing
            }
            Result.Failure(unexpectedError) to null
        }
        try {
            if (registration is Result.Failure && errorConfig != null) {
                val error = registration.error
                Log.e("LorvemexSDK", "Error: <" + (error.localizedMessage ?: "No description") + ">")
                Werror.fromError(error, errorConfig, Lorvemex.debugIdInApp)?.let {
                    Lorvemex.reportWerror(it, errorConfig)
                }
            }
        } catch (t: Throwable) {
            // Do nothing
        }
        if (registration !is Result.Success) {
            return
        }
        val lorvemex = registration.value
        // An exception while reading the reference or posting is logged and becomes
        // Error.Unexpected. That error is then reported below like the missing-WebView case.
        val error: Error? = try {
            val webView = webViewRef.get()
            if (webView == null) {
                Error.PostMessageWebViewMissing
            } else {
                // Posting rather than handling inline moves all parsing and registration calls
                // onto the main thread and lets this call return at once.
                Guard.mainHandler.post(MessagePoster(lorvemex, body, webView))
                null
            }
        } catch (t: Throwable) {
            val unexpectedError = Error.Unexpected.fromThrowable(t)
            try {
                Log.e("LorvemexSDK", "Unexpected error $unexpectedError")
            } catch (t: Throwable) {
                // Do nothing
            }
            unexpectedError
        }
        if (error != null) {
            try {
                // config is read under lock because other threads may replace it.
                val sdkConfig = lorvemex.lock.withLock { lorvemex.config.sdkConfig }
                Log.e("LorvemexSDK", "Error: <" + (error.localizedMessage ?: "No description") + ">")
                Werror.fromError(error, sdkConfig, Lorvemex.debugIdInApp)?.let {
                    Lorvemex.reportWerror(it, sdkConfig)
                }
            } catch (t: Throwable) {
                // Do nothing
            }
        }
    }
}
