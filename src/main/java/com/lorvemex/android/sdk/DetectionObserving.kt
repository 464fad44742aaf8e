/*
 * Declares the data carried by detection events. An Event holds an optional placement id and an
 * optional Report, and each Report's ImpressionData names a provider and an optional ad type. Mode
 * selects how pairs of WebView and Event reach a callback, or turns delivery off. Internal holds
 * parallel record types and a fixed set of fullscreen ad type strings.
 */
package com.lorvemex.android.sdk

import android.webkit.WebView

@LorvemexAPI
class DetectionObserving {

    @LorvemexAPI
    class Event(
        @LorvemexAPI val placementId: String?,
        @LorvemexAPI val detectionReport: Report?,
    ) {
        companion object {
            /**
             * A single shared instance with both fields null. Event does not override equals, so
             * comparing with == against this value checks identity.
             */
            val empty = Event(null, null)
        }
    }

    @LorvemexAPI
    class Report(
        @LorvemexAPI val blockingType: Int,
        @LorvemexAPI val blockingId: String,
        @LorvemexAPI val isBlocked: Boolean,
        @LorvemexAPI val impressionData: ImpressionData
    ) {
        companion object
    }

    @LorvemexAPI
    class ImpressionData(
        @LorvemexAPI val provider: String,
        @LorvemexAPI val adType: String?
    ) {
        companion object
    }

    /**
     * Mode is sealed, so a when over it can be exhaustive across WithSlotMatching,
     * WithoutSlotMatching and Disabled.
     */
    @LorvemexAPI
    sealed class Mode {
        @LorvemexAPI
        class WithSlotMatching @LorvemexAPI constructor(
            @LorvemexAPI val callback: Callback<Pair<WebView, Event>>
        ): Mode()

        @LorvemexAPI
        class WithoutSlotMatching @LorvemexAPI constructor(
            @LorvemexAPI val callback: Callback<Pair<WebView, Event>>
        ): Mode()

        @LorvemexAPI
        object Disabled : Mode()

        companion object
    }

    internal class Internal {
        companion object {
            /**
             * The entries are exact lowercase strings, and Set.contains is case-sensitive, so
             * "Interstitial" is not a member.
             */
            val fullscreenAdTypes = setOf(
                "interstitial",
                "interstitial_mb",
                "rewarded_ad",
                "rewarded_interstitial",
                "reward_mb"
            )
        }

        class Record(
            val blockingType: Int,
            val blockingId: String,
            val isBlocked: Boolean,
            val impressionData: Detail,
        )

        class Detail(
            val provider: String,
            val adType: String?
        )

        /**
         * Unlike Report, this type also carries debugIdInApp, and its ImpressionData holds only a
         * provider.
         */
        class ReportFromWebView(
            val blockingType: Int,
            val blockingId: String,
            val isBlocked: Boolean,
            val impressionData: ImpressionData,
            val debugIdInApp: Int
        ) {
            companion object
        }

        class ImpressionData(val provider: String)
    }
}
