/*
 * Keeps the current banner's ad view inside the holder view group, and acts as the banner's and
 * player view's delegate while the banner is shown. Setting banner detaches the old banner's
 * delegates and view, places the new view in bannerHolder, routes its events here, and then
 * notifies delegate. Setting bannerHolder only moves the existing view. A close press calls
 * cleanup, which goes through the same banner setter with null.
 */
package com.melrelix.playwiresdk.ads

import android.view.View
import android.view.ViewGroup
import com.melrelix.playwiresdk.ads.adplayerview.PWAdPlayerView
import com.melrelix.playwiresdk.ads.adplayerview.PWAdPlayerViewDelegate
import com.melrelix.playwiresdk.ads.view.banner.PMBannerAd
import com.melrelix.playwiresdk.ads.view.banner.PWBannerAdDelegate

/**
 * Shows the current banner's ad view inside the banner holder, and moves it when either changes.
 * While the banner is shown inline, the banner's and its player view's events come here. Use it on
 * the main thread only, as it moves views.
 *
 * @property delegate told about every banner change.
 */
class PWAdViewPresenter internal constructor() : PWAdPlayerViewDelegate, PWBannerAdDelegate {
    var delegate: PWAdViewPresenterDelegate? = null

    /**
     * The view group the banner's ad view is shown in. Setting another holder moves the ad view
     * there (or just takes it out when null); the holder is kept even while there is no banner.
     */
    var bannerHolder: ViewGroup? = null
        set(newHolder) {
            // The identity check stops a re-set of the same holder from detaching and re-adding
            // the ad view.
            if (field === newHolder) return
            field = newHolder
            // With no banner only the field changes; the next banner set is placed into this
            // holder.
            banner?.adView?.let { place(it, newHolder) }
        }

    /**
     * The banner shown. Setting it swaps the ad views in the holder, points the new banner's
     * delegates here, and only then tells the delegate, which may read and change the presenter.
     */
    var banner: PMBannerAd? = null
        internal set(newBanner) {
            val oldBanner = field
            // Setting the same banner again does nothing, so the delegate never hears a change
            // whose old and new banner are the same.
            if (oldBanner === newBanner) return
            field = newBanner
            oldBanner?.let {
                // Clearing the old banner's delegates stops its later events from reaching this
                // presenter.
                it.delegate = null
                (it.adView as? PWAdPlayerView)?.delegate = null
                it.adView?.let { adView -> place(adView, null) }
            }
            newBanner?.let {
                // A banner without an adView is still stored and delegated, but nothing is placed
                // in the holder.
                it.adView?.let { adView -> place(adView, bannerHolder) }
                it.delegate = this
                (it.adView as? PWAdPlayerView)?.delegate = this
            }
            // Called last, so the delegate sees the final views and delegates. If it sets banner
            // again, this setter runs again, nested inside this call.
            delegate?.didChangeAdPresenterBanner(this, oldBanner, newBanner)
        }

    /**
     * Drops the banner: its ad view leaves the holder and the delegate hears (banner, null).
     */
    fun cleanup() {
        banner = null
    }

    /**
     * The close button of an inline banner drops it.
     */
    override fun closePressed(adPlayerView: PWAdPlayerView) {
        // The pressed view is not compared with the banner's view; any close press drops the
        // current banner.
        cleanup()
    }

    // An inline banner stays where it is for the other events.
    override fun fullScreenPressed(adPlayerView: PWAdPlayerView) {}
    override fun bannerAdFinishedPlaying(banner: PMBannerAd) {}
    override fun adImpressed(ad: PMAd) {}
    override fun adClicked(ad: PMAd) {}

    private fun place(adView: View, holder: ViewGroup?) {
        (adView.parent as? ViewGroup)?.removeView(adView)
        // The view is first removed from its current parent, because addView throws
        // IllegalStateException for a child that already has a parent. The view then fills the
        // holder.
        holder?.addView(adView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }
}
