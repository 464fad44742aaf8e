/*
 * A closed set of things a scan can act on: a native ad, plain text, a WebView or a marked slot.
 */
package com.lorvemex.android.sdk

import android.webkit.WebView

sealed class ScanTarget {
    class NativeAdTarget(val ad: NativeAd) : ScanTarget() {  }

    class TextTarget(val text: String) : ScanTarget() {  }

    class ViewTarget(val webView: WebView) : ScanTarget() {  }

    class MarkedTarget(val marked: SlotMatching.Marked) : ScanTarget() {  }
}
