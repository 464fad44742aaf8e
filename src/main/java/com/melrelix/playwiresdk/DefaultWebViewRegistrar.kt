package com.melrelix.playwiresdk

import android.webkit.WebView
import com.google.android.gms.ads.MobileAds

/**
 * Default WebView registrar using Google's MobileAds SDK.
 */
internal object DefaultWebViewRegistrar : PWWebViewRegistering {
    /**
     * Delegates straight to MobileAds and keeps no state of its own.
     */
    override fun registerWebView(webView: WebView) {
        MobileAds.registerWebView(webView)
    }
}
