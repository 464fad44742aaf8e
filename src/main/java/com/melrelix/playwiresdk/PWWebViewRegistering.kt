package com.melrelix.playwiresdk

import android.webkit.WebView

/**
 * Registers WebViews that show ads with the ad SDK, so that their ads are measured.
 */
internal interface PWWebViewRegistering {
    /**
     * Hands the WebView to the ad SDK.
     */
    fun registerWebView(webView: WebView)
}
