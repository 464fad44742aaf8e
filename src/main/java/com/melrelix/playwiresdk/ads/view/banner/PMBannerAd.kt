/*
 * A loaded banner ad and the view that shows it. PWAdViewPresenter moves that view between
 * holders, and sets and clears the banner's delegate.
 */
package com.melrelix.playwiresdk.ads.view.banner

import android.view.View
import com.melrelix.playwiresdk.ads.PMAd

/**
 * A loaded banner ad. Its view is placed by a PWAdViewPresenter; when the banner plays video the
 * view is a PWAdPlayerView.
 *
 * @property adView the view showing the ad.
 * @property delegate receives the banner's events.
 */
class PMBannerAd internal constructor(val adView: View?) : PMAd() {
    var delegate: PWBannerAdDelegate? = null
}
