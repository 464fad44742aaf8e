// Stand-in for the unavailable Google Mobile Ads SDK: compiled with the library for its build and
// tests only, and left out of the jar. Only the members the library calls are here.
package com.google.android.gms.ads;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the SDK's entry point. It records every WebView handed to registerWebView, so tests
 * can check that a view reached the ad SDK.
 */
public final class MobileAds {
    private static final List<WebView> registeredWebViews = new ArrayList<>();

    private MobileAds() {
    }

    /**
     * Records the view; the real SDK starts its in-app measurement for it.
     */
    public static synchronized void registerWebView(WebView webView) {
        registeredWebViews.add(webView);
    }

    /**
     * For tests: the views registered so far, oldest first (a copy).
     */
    public static synchronized List<WebView> getRegisteredWebViews() {
        return new ArrayList<>(registeredWebViews);
    }
}
