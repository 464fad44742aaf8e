/*
 * Checks that DefaultWebViewRegistrar.registerWebView passes the view on to MobileAds, going by
 * the MobileAds stub's record of registered views.
 */
package com.melrelix.playwiresdk

import android.webkit.WebView
import com.google.android.gms.ads.MobileAds
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DefaultWebViewRegistrarTest {
    @Test
    fun registerWebViewHandsTheViewToMobileAds() {
        val webView = WebView(RuntimeEnvironment.getApplication())
        DefaultWebViewRegistrar.registerWebView(webView)
        // last() rather than single(): the stub's list is static and never cleared, so views from
        // earlier tests may still be in it.
        assertSame(webView, MobileAds.getRegisteredWebViews().last())
    }
}
