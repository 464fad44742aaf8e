/*
 * Reacts to a WebView's renderer process going away by passing the event to Lorvemex, but only
 * while the weak reference still resolves. On API 26 and above it also passes the crash flag and
 * the renderer priority. If forwarding throws, the error is logged, then turned into a Werror
 * report using the SDK config read under Lorvemex's lock. Every path returns true, so the WebView
 * framework treats the loss as handled instead of killing the app process.
 */
package com.lorvemex.android.sdk

import android.os.Build
import android.util.Log
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
import android.webkit.WebViewClient
import java.lang.ref.WeakReference
import kotlin.concurrent.withLock

/**
 * Holds Lorvemex weakly. If it has been collected, a renderer loss is only acknowledged.
 */
class LorvemexNativeScanningWebViewClient(val lorvemexRef: WeakReference<Lorvemex>) : WebViewClient() {
    @LorvemexAPIRuntime
    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        // Even reading the weak reference is guarded: a throw here becomes a Failure, which the
        // when below treats exactly like a collected Lorvemex.
        val result = try {
            Result.Success(lorvemexRef.get())
        } catch (e: Throwable) {
            val unexpected = Error.Unexpected.fromThrowable(e)
            try {
                Log.e("LorvemexSDK", "Unexpected error $unexpected")
            } catch (ignored: Throwable) {
            }
            Result.Failure(unexpected)
        }
        val lorvemex = when (result) {
            is Result.Success -> result.value
            is Result.Failure -> null
        }
        if (lorvemex != null) {
            val unexpected = try {
                // Below Android O (API 26) the detail accessors are not called, so both values
                // reach Lorvemex as null.
                val didCrash = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    detail.didCrash()
                } else null
                val priorityAtExit = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    detail.rendererPriorityAtExit()
                } else null
                lorvemex.onRenderProcessGone(
                    view = view,
                    didCrash = didCrash,
                    priorityAtExit = priorityAtExit
                )
                // A null here means forwarding succeeded; otherwise the caught error becomes the
                // block's value and triggers the report below.
                null
            } catch (e: Throwable) {
                val error = Error.Unexpected.fromThrowable(e)
                try {
                    Log.e("LorvemexSDK", "Unexpected error $error")
                } catch (ignored: Throwable) {
                }
                error
            }
            if (unexpected != null) {
                // Report the failure; any error while reporting is ignored
                try {
                    // the config is read under lorvemex.lock.
                    val sdkConfig = lorvemex.lock.withLock { lorvemex.config.sdkConfig }
                    val description = unexpected.localizedMessage ?: "No description"
                    Log.e("LorvemexSDK", "Error: <$description>")
                    // Werror.fromError may return null, and in that case nothing is reported.
                    val werror = Werror.fromError(unexpected, sdkConfig, Lorvemex.debugIdInApp)
                    if (werror != null) {
                        Lorvemex.reportWerror(werror, sdkConfig)
                    }
                } catch (ignored: Throwable) {
                }
            }
        }
        return true
    }
}
