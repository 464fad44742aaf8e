/*
 * Holds the slot-matching strategy setting and the public marker that pairs a WebView with the
 * placement id of its ad slot.
 */
package com.lorvemex.android.sdk

import android.webkit.WebView

@LorvemexAPI
class SlotMatching {
    internal class Config {
        /**
         * Disabled when neither the ad reporter nor detection observing matches slots. rawValue
         * is what the in-app werror payload carries.
         */
        enum class Strategy(val rawValue: Int) {
            Disabled(0),
            /**
             * The only strategy that matches slots; it is carried as 1.
             */
            MatchingWithHeuristics(1),
        }
    }

    /**
     * Marks a web view with the placement id of the ad slot it shows, for scans and detection
     * events that match slots.
     */
    @LorvemexAPI
    class Marked @LorvemexAPI constructor(
        @LorvemexAPI val webView: WebView,
        @LorvemexAPI val placementId: String,
    )
}
