/*
 * Callbacks from a PMBannerAd. PWAdViewPresenter implements all three and ignores them while the
 * banner is shown inline.
 */
package com.melrelix.playwiresdk.ads.view.banner

import com.melrelix.playwiresdk.ads.PMAd

/**
 * Events of a banner ad.
 */
interface PWBannerAdDelegate {
    /**
     * The banner's video has played to its end.
     */
    fun bannerAdFinishedPlaying(banner: PMBannerAd)

    fun adImpressed(ad: PMAd)

    fun adClicked(ad: PMAd)
}
