/*
 * Moves one presenter's banner between a container the host supplies and a floating view pinned to
 * a screen corner. A four-value state records whether the banner is waiting for an ad or holder,
 * ready, shown inline or cornered. Assigning inlineView drives the running transitions: null while
 * inline sends the banner to the corner, and a view while cornered brings it back. initializeState
 * derives the state again from the presenter's banner and holder, at construction and on each
 * banner change. setupBannerDelegate sends callbacks to the presenter while inline and to this
 * object while cornered.
 */
package com.melrelix.playwiresdk.ads.floatingbanner

import android.view.View
import android.view.ViewGroup
import com.melrelix.playwiresdk.ads.PMAd
import com.melrelix.playwiresdk.ads.PWAdViewPresenter
import com.melrelix.playwiresdk.ads.PWAdViewPresenterDelegate
import com.melrelix.playwiresdk.ads.adplayerview.PWAdPlayerView
import com.melrelix.playwiresdk.ads.adplayerview.PWAdPlayerViewDelegate
import com.melrelix.playwiresdk.ads.view.banner.PMBannerAd
import com.melrelix.playwiresdk.ads.view.banner.PWBannerAdDelegate

class PWFloatingBanner internal constructor(private val presenter: PWAdViewPresenter, private val floatingView: PWFloatingView)
    : PWAdViewPresenterDelegate, PWBannerAdDelegate, PWAdPlayerViewDelegate {

    private var state: FloatingBannerState = FloatingBannerState.PREPARING
    /**
     * Read only when leaving INLINE for CORNERED, so changing it does not move a banner that is
     * already cornered.
     */
    var preferredCorner = FloatingViewCorner.BOTTOM_RIGHT

    var inlineView: ViewGroup? = null
        set(newInlineView) {
            // Assigning the same view again is ignored, so no holder swap or layout runs twice.
            if (field == newInlineView) return
            when (state) {
                // Force to inlineView
                FloatingBannerState.PREPARING -> presenter.bannerHolder = newInlineView
                FloatingBannerState.PREPARED -> {
                    presenter.bannerHolder = newInlineView
                    // A null view leaves the state PREPARED; a view makes it INLINE and returns
                    // player events to the presenter.
                    if (newInlineView != null) {
                        state = FloatingBannerState.INLINE
                        (presenter.banner?.adView as? PWAdPlayerView)?.delegate = presenter
                    }
                }
                // Running, just swap views and enable if inline - if new view is null, cornered!
                FloatingBannerState.INLINE -> {
                    // Acts only if an inline view was already stored; the floating view is shown
                    // over the outgoing view before the holder changes.
                    field?.let { inlineView ->
                        floatingView.visibility = View.VISIBLE
                        floatingView.layoutSuperimposed(inlineView)
                        if (newInlineView != null) {
                            presenter.bannerHolder = newInlineView
                            floatingView.layoutSuperimposed(newInlineView)
                        } else {
                            // With no replacement view, the floating view becomes the holder and
                            // pins to preferredCorner, and this object takes over the callbacks.
                            presenter.bannerHolder = floatingView
                            floatingView.layoutCornered(preferredCorner)
                            state = FloatingBannerState.CORNERED
                            setupBannerDelegate()
                        }
                    }
                }
                // Running, new view exists and should be swapped in
                FloatingBannerState.CORNERED -> {
                    // A null view while cornered changes only the stored field, so the banner
                    // keeps floating.
                    if (newInlineView != null) {
                        floatingView.layoutSuperimposed(newInlineView)
                        // The floating view is aligned over the new view and then hidden, and the
                        // holder switches last, after the delegates go back to the presenter.
                        floatingView.visibility = View.INVISIBLE
                        state = FloatingBannerState.INLINE
                        setupBannerDelegate()
                        presenter.bannerHolder = newInlineView
                    }
                }
            }
            field = newInlineView
        }

    init {
        // Taking the presenter's delegate means every banner swap calls
        // didChangeAdPresenterBanner.
        presenter.delegate = this
        floatingView.visibility = View.INVISIBLE
        initializeState()
    }

    /**
     * Falls through checks: no banner gives PREPARING, a banner without a holder gives PREPARED,
     * any holder gives INLINE, and floatingView as holder gives CORNERED and visible.
     */
    private fun initializeState() {
        state = FloatingBannerState.PREPARING

        floatingView.visibility = View.INVISIBLE
        if (presenter.banner == null) return   // No banner, we can wait

        state = FloatingBannerState.PREPARED

        // Banner, but no holder.  wait
        if (presenter.bannerHolder == null) return

        state = FloatingBannerState.INLINE
        setupBannerDelegate()

        // Holder target is the floating view?  Float.
        if (presenter.bannerHolder != floatingView) return
        floatingView.visibility = View.VISIBLE
        state = FloatingBannerState.CORNERED
        setupBannerDelegate()
    }

    /**
     * INLINE hands the player and banner callbacks to the presenter, CORNERED keeps them here, and
     * the other states detach them.
     */
    private fun setupBannerDelegate() {
        val playerView = presenter.banner?.adView as? PWAdPlayerView

        // Delegate appropriately for the current state
        when (state) {
            FloatingBannerState.INLINE -> {
                playerView?.delegate = presenter  // Return those delegates to the presenter
                presenter.banner?.delegate = presenter
            }
            FloatingBannerState.CORNERED -> {
                playerView?.delegate = this  // Handle the events here while cornered
                presenter.banner?.delegate = this
            }
            else -> {
                playerView?.delegate = null
                presenter.banner?.delegate = null
            }
        }
    }

    fun cleanup() {
        presenter.cleanup()
        floatingView.visibility = View.INVISIBLE     // Leave yourself prepared to start back up again later!
        // PREPARING is set before inlineView is cleared, so the setter only nulls the presenter's
        // holder instead of cornering the banner.
        state = FloatingBannerState.PREPARING
        inlineView = null
    }

    override fun didChangeAdPresenterBanner(presenter: PWAdViewPresenter, oldBanner: PMBannerAd?, newBanner: PMBannerAd?) {
        if (oldBanner != null && newBanner == null) {
            // When the banner is removed, the holder is reset to the stored inline view before the
            // state is derived again.
            presenter.bannerHolder = inlineView
        }

        initializeState()
    }

    override fun closePressed(adPlayerView: PWAdPlayerView) {}

    override fun fullScreenPressed(adPlayerView: PWAdPlayerView) {
        // Full-screen requests reach this object only while cornered, and the check guards against
        // any other state.
        if (state == FloatingBannerState.CORNERED) floatingView.resolveFullScreen(adPlayerView)
    }

    override fun bannerAdFinishedPlaying(banner: PMBannerAd) {
        // When playback ends while cornered, full screen is exited with a null argument.
        if (state == FloatingBannerState.CORNERED) floatingView.exitFullScreen(null)
    }

    override fun adImpressed(ad: PMAd) {}
    override fun adClicked(ad: PMAd) {}
}
