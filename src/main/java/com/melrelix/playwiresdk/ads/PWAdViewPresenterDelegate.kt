package com.melrelix.playwiresdk.ads

import com.melrelix.playwiresdk.ads.view.banner.PMBannerAd

/**
 * Told by a PWAdViewPresenter when its banner changes.
 */
interface PWAdViewPresenterDelegate {
    /**
     * Called after the views have moved and the new banner's delegates point at the presenter.
     * oldBanner is null for the first banner, newBanner is null when the banner was dropped.
     */
    fun didChangeAdPresenterBanner(presenter: PWAdViewPresenter, oldBanner: PMBannerAd?, newBanner: PMBannerAd?)
}
