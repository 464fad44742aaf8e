/*
 * Handles one message posted from in-WebView JavaScript as a Runnable, so it runs on whichever
 * thread it is posted to. The label at the start of the body picks the registration call, and the
 * label is dropped before the rest is passed on. Any resulting Error, including one built from a
 * thrown exception, is logged. It is then turned into a Werror when the registration's config
 * lists its category. Failures while logging or reporting are swallowed.
 */
package com.lorvemex.android.sdk

import android.util.Log
import android.webkit.WebView
import com.lorvemex.android.sdk.ScanningParams.NameConstants.PrefixNames
import kotlin.concurrent.withLock

class MessagePoster(
    private val registration: Lorvemex,
    private val body: String,
    private val webView: WebView
) : Runnable {
    override fun run(): Unit {
        // Prefixes are checked in this order and the first match wins, so a label that itself
        // starts with another label must be tested before it. Only the werror branch can yield an
        // Error, whatever submitWerror returns. A body with no known label yields
        // PostMessageUnknownMessage.
        val error: Error? = try {
            when {
                body.startsWith(PrefixNames.werrorLabel) ->
                    registration.submitWerror(webView, body.drop(PrefixNames.werrorLabelLength))

                body.startsWith(PrefixNames.oneOffLabel) -> {
                    registration.finishOneOffScan(webView, body.drop(PrefixNames.oneOffLabelLength))
                    null
                }

                body.startsWith(PrefixNames.detectionLabel) -> {
                    registration.reportDetection(webView, body.drop(PrefixNames.detectionLabelLength))
                    null
                }

                body.startsWith(DebugLogPrefix.prefix) -> {
                    // debug log messages are accepted without further handling
                    body.drop(DebugLogPrefix.prefixLength)
                    null
                }

                else ->
                    Error.PostMessageUnknownMessage.fromMessage(body)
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
        // The config is read under the registration's lock. fromError returns null when none of
        // the error's categories is listed for reporting, and then nothing is sent.
        if (error != null) {
            try {
                val sdkConfig = registration.lock.withLock { registration.config.sdkConfig }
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
