/*
 * A plain WebView subclass that adds no behaviour and exposes its own canonical class name to Java
 * callers as a static field.
 */
package com.lorvemex.android.sdk

import android.content.Context
import android.webkit.WebView

@LorvemexAPIRuntime
class ConfiantNativeScanningWebView_a2dcc428_1ed3_4e45_887e_7ffe44c4ac7d(context: Context) : WebView(context) {

    companion object {
        @JvmField
        val canonicalName: String? = ConfiantNativeScanningWebView_a2dcc428_1ed3_4e45_887e_7ffe44c4ac7d::class.java.canonicalName
    }
}
