package com.lorvemex.android.sdk

import android.content.Context
import android.util.Log
import android.webkit.WebView
import kotlin.concurrent.withLock

/**
 * hook entrypoint
 *
 * there can be up to two instances at any time
 * - a `confirmed` instance
 * - a `pending [registration]` instance
 *
 * the confirmed instance is used when present, the pending one otherwise
 *
 * Hook invocations check whether the hook's `this` is a Lorvemex-defined object. If so, the
 * original HTML is passed on unchanged.
 *
 * Each `pauseHook` call is followed by an `unpauseHook` call once the original call returns.
 */
abstract class WebView_Hooks(context: Context) : WebView(context) {
    /**
     * Hook for loadDataWithBaseURL. No exception ever escapes to the caller. The original load is
     * skipped when there is no instance or no hookStash.
     */
    @LorvemexDoNotOptimize
    @LorvemexAPIRuntime
    override fun loadDataWithBaseURL(baseUrl: String?, originalHTMLString: String, mimeType: String?, encoding: String?, historyUrl: String?): Unit {
        try {
            // The confirmed and pending instances are read under two separate lock acquisitions,
            // so the pair is not one atomic snapshot.
            val confirmed = Lorvemex.registrationLock.withLock { Lorvemex.registration }
            val reg: Result<Pair<Lorvemex, Boolean>, Error> = if (confirmed != null) {
                Result.Success<Pair<Lorvemex, Boolean>>(Pair(confirmed, true))
            } else {
                val pending = Lorvemex.registrationLock.withLock { Lorvemex.pendingRegistration }
                if (pending == null) {
                    Result.Failure(Error.HookLMissingInstance)
                } else {
                    Result.Success<Pair<Lorvemex, Boolean>>(Pair(pending, false))
                }
            }
            // With neither instance present, only the error is logged and the original load never
            // happens.
            val (activeRegistration, registered) = when (reg) {
                is Result.Failure -> return Lorvemex.logError(reg.error)
                is Result.Success -> reg.value
            }
            val hookStash = activeRegistration.hookStash
            // A missing hookStash also skips the original load, because pauseHook and
            // unpauseHook both need it.
            val error = if (hookStash == null) {
                Error.HookMissingStash
            } else {
                val deduced: Result<String, Error> = run deduce@{
                    // A pending instance still loads the page, with the original HTML; the
                    // incomplete-instance error is reported after the load.
                    if (! registered) {
                        Log.e("LorvemexSDK", "passby ildwbu")
                        return@deduce Result.Failure(Error.HookUsingIncompleteInstance)
                    }
                    // A null canonical name on either side counts as a match, so the HTML passes
                    // through unchanged.
                    if (this.javaClass.canonicalName?.let { name ->
                            ConfiantNativeScanningWebView_a2dcc428_1ed3_4e45_887e_7ffe44c4ac7d.canonicalName?.let { name == it }
                        } != false) {
                        return@deduce Result.Success<String>(originalHTMLString)
                    }
                    return@deduce activeRegistration.findPlacementId(this, originalHTMLString, baseUrl)
                }
                // A failed placement lookup does not block loading: the original HTML is used and
                // the error is reported afterwards.
                val (html, htmlError) = when (deduced) {
                    is Result.Success -> deduced.value to null
                    is Result.Failure -> originalHTMLString to deduced.error
                }
                // Keep this in loadDataWithBaseURL parameter order, since the native invocation
                // receives it as the method's arguments.
                val arguments = arrayOf(baseUrl, html, mimeType, encoding, historyUrl)
                val originalCallPolicy = Runtime.originalCallPolicy
                // 1: call through the WebView, 2: invoke the original method natively
                when (originalCallPolicy) {
                    1 -> {
                        // Every branch brackets the forwarded call with pauseHook and unpauseHook
                        // on the same hookStash; keep them paired.
                        Runtime.pauseHook(hookStash)
                        this.loadDataWithBaseURL(baseUrl, html, mimeType, encoding, historyUrl)
                        Runtime.unpauseHook(hookStash)
                    }
                    2 -> {
                        Runtime.pauseHook(hookStash)
                        Runtime.nativeInvokeCallOriginalVoidMethod(hookStash, this, arguments)
                        Runtime.unpauseHook(hookStash)
                    }
                    else -> {
                        // An unknown policy is logged and then handled like policy 1.
                        Log.e("LorvemexSDK", String.format("error call ldwbu op <%1\$d>", originalCallPolicy))
                        Runtime.pauseHook(hookStash)
                        this.loadDataWithBaseURL(baseUrl, html, mimeType, encoding, historyUrl)
                        Runtime.unpauseHook(hookStash)
                    }
                }
                htmlError
            }
            if (error == null) {
                return
            }
            // A failure while reporting is dropped so the hook never throws into the app.
            try {
                activeRegistration.reportError(error)
            } catch (t: Throwable) {
                // Do nothing
            }
        } catch (t: Throwable) {
            // An exception thrown before the forward means the original load did not run.
            Lorvemex.logError(Error.Unexpected.fromThrowable(t))
        }
    }
}
