/*
 * PWAdViewPresenter implements this: a close press drops its banner, and a full-screen press is
 * ignored.
 */
package com.melrelix.playwiresdk.ads.adplayerview

/**
 * Receives the presses of a PWAdPlayerView's buttons.
 */
interface PWAdPlayerViewDelegate {
    fun closePressed(adPlayerView: PWAdPlayerView)

    fun fullScreenPressed(adPlayerView: PWAdPlayerView)
}
