/*
 * On the first attach of its WebView to a window, the listener unregisters itself and asks
 * Lorvemex to proxy the WebView. It reaches both objects through weak references, so nothing
 * happens if either has been collected. Any throwable is logged and, when it converts to a Werror,
 * reported with the SDK config read under the Lorvemex lock. Detach events are ignored.
 */
package com.lorvemex.android.sdk

import android.util.Log
import android.view.View
import android.webkit.WebView
import java.lang.ref.WeakReference
import java.util.concurrent.locks.ReentrantLock

class WebViewAttachListener(
    val webView: WebView,
    val lorvemex: Lorvemex,
    val lorvemexRef: WeakReference<Lorvemex>,
    val webViewRef: WeakReference<WebView>
) : View.OnAttachStateChangeListener {

    override fun onViewAttachedToWindow(view: View) {
        // The listener removes itself first, so the proxy attempt runs at most once per listener
        // even if later attach events arrive.
        webView.removeOnAttachStateChangeListener(this)
        val unexpected: Error.Unexpected? = try {
            val lorvemex = lorvemexRef.get()
            if (lorvemex != null) {
                val webView = webViewRef.get()
                if (webView != null) {
                    lorvemex.tryProxy(webView, true, null)
                }
            }
            null
        }
        catch (e: Throwable) {
            val error = Error.Unexpected.fromThrowable(e)
            try {
                Log.e("LorvemexSDK", "Unexpected error $error")
            } catch (ignored: Throwable) {}
            error
        }
        if (unexpected != null) {
            try {
                // Settings are read under the Lorvemex lock, and the finally releases it even if
                // the read throws.
                val lock: ReentrantLock = lorvemex.lock
                lock.lock()
                val sdkConfig = try {
                    lorvemex.config.sdkConfig
                } finally {
                    lock.unlock()
                }
                Log.e("LorvemexSDK", "Error: <${unexpected.localizedMessage ?: "No description"}>")
                // fromError can return null, and in that case the check below skips reporting
                // entirely.
                val werror = Werror.fromError(unexpected, sdkConfig, Lorvemex.debugIdInApp)
                if (werror != null) {
                    Lorvemex.reportWerror(werror, sdkConfig)
                }
            } catch (ignored: Throwable) {}
        }
    }

    override fun onViewDetachedFromWindow(view: View) {}
}
