/*
 * Tests how PWFloatingBanner moves a banner's ad view between inline views and the floating view,
 * and how it hands the player and banner delegates back and forth between the presenter and
 * itself. The tests also cover full screen, finished playing, the presenter closing the banner,
 * and cleanup. Each test gets a fresh activity and views from field initialisers, and setUp lays
 * the screen out before the banner is made. The helpers read placement from the floating view's
 * layout size and translation.
 */
package com.melrelix.playwiresdk.ads.floatingbanner

import android.app.Activity
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import com.melrelix.playwiresdk.ads.PWAdViewPresenter
import com.melrelix.playwiresdk.ads.adplayerview.PWAdPlayerView
import com.melrelix.playwiresdk.ads.view.banner.PMBannerAd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * PWFloatingBanner over a real presenter and floating view, in an activity whose screen holds two
 * inline views (200x50 at y 40, 200x60 at y 300) and the floating view on top.
 */
@RunWith(RobolectricTestRunner::class)
class PWFloatingBannerTest {
    /**
     * JUnit makes a new instance for each test, so these fields give every test fresh views; the
     * inline views join the screen as their fields initialise.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val screen = FrameLayout(activity)
    private val inlineA = inlineView(50, 40)
    private val inlineB = inlineView(60, 300)
    private val floatingView = PWFloatingView(activity)
    private val presenter = PWAdViewPresenter()
    private val player = PWAdPlayerView(activity)
    private val banner = PMBannerAd(player)
    private lateinit var floatingBanner: PWFloatingBanner

    @Before
    fun setUp() {
        // Added after both inline views, so it is the last and topmost child; it starts 0x0 at the
        // top left, and the banner sizes it and moves it by translation.
        screen.addView(floatingView, FrameLayout.LayoutParams(0, 0, Gravity.TOP or Gravity.START))
        activity.setContentView(screen)
        // Lays the screen out, so its size and the inline views' places are known before the
        // banner reads them.
        shadowOf(Looper.getMainLooper()).idle()
        floatingBanner = PWFloatingBanner(presenter, floatingView)
        // Fixed here, because assertCornered expects the bottom-right place.
        floatingBanner.preferredCorner = FloatingViewCorner.BOTTOM_RIGHT
    }

    @Test
    fun adViewMovesFromInlineToCornerAndBackWithItsDelegates() {
        floatingBanner.inlineView = inlineA
        presenter.banner = banner
        assertInline(inlineA)

        floatingBanner.inlineView = null
        assertCornered()

        // B is 200 wide and 60 tall with top margin 300 and no left margin, so the expected place
        // is 200x60 at (0, 300).
        floatingBanner.inlineView = inlineB
        assertInline(inlineB)
        assertPlace(200, 60, 0, 300)   // handed over on top of the new inline view
    }

    @Test
    fun fullScreenAndFinishedPlayingAreRoutedWhileCornered() {
        floatingBanner.inlineView = inlineA
        presenter.banner = banner
        player.button("Full screen").performClick()   // inline: the presenter keeps it in place
        // All zeros is still setUp's 0x0 size with no translation, so inline full screen left the
        // floating view untouched.
        assertPlace(0, 0, 0, 0)

        floatingBanner.inlineView = null
        player.button("Full screen").performClick()
        // While cornered, full screen stretches the floating view over the screen at the origin,
        // with the player still inside it.
        assertPlace(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0)
        assertSame(floatingView, player.parent)

        // Finishing play returns it to the corner place.
        banner.delegate!!.bannerAdFinishedPlaying(banner)
        assertCornered()
    }

    @Test
    fun bannerDroppedByPresenterReturnsToPreparingAndCleanupHidesFloatingView() {
        presenter.banner = banner   // prepared before any inline view exists
        floatingBanner.inlineView = inlineA
        assertInline(inlineA)

        // Closing detaches the player and clears both delegates.
        player.button("Close").performClick()   // the presenter drops the banner
        assertNull(player.parent)
        assertNull(banner.delegate)
        assertNull(player.delegate)
        floatingBanner.inlineView = null   // PREPARING: nothing to corner
        // With no banner held, removing the inline view leaves the floating view hidden.
        assertEquals(View.INVISIBLE, floatingView.visibility)
        assertNull(presenter.bannerHolder)

        // A display banner (plain view, no player) also goes inline and then floats.
        val adView = View(activity)
        val displayBanner = PMBannerAd(adView)
        presenter.banner = displayBanner
        // The display banner is set before any inline view and still lands in B.
        floatingBanner.inlineView = inlineB
        assertSame(inlineB, adView.parent)
        assertSame(presenter, displayBanner.delegate)
        floatingBanner.inlineView = null
        assertSame(floatingView, adView.parent)
        assertSame(floatingBanner, displayBanner.delegate)

        // Cleanup hides the floating view, detaches the ad view and clears the presenter's banner
        // and holder.
        floatingBanner.cleanup()
        assertEquals(View.INVISIBLE, floatingView.visibility)
        assertNull(adView.parent)
        assertNull(presenter.banner)
        assertNull(presenter.bannerHolder)
    }

    private fun assertInline(inlineView: ViewGroup) {
        assertSame(inlineView, player.parent)
        assertEquals(View.INVISIBLE, floatingView.visibility)
        assertSame(presenter, player.delegate)
        assertSame(presenter, banner.delegate)
    }

    private fun assertCornered() {
        assertSame(floatingView, player.parent)
        assertEquals(View.VISIBLE, floatingView.visibility)
        assertSame(floatingBanner, player.delegate)
        assertSame(floatingBanner, banner.delegate)
        // bottom right, 16 px (16 dp at this density) from the screen's edges, inline A's size
        assertPlace(200, 50, screen.width - 200 - 16, screen.height - 50 - 16)
    }

    private fun assertPlace(width: Int, height: Int, left: Int, top: Int) {
        // One list, so a failed check shows all four values at once; translations are cut to Int.
        assertEquals(listOf(width, height, left, top), floatingView.layoutParams.let {
            listOf(it.width, it.height, floatingView.translationX.toInt(), floatingView.translationY.toInt())
        })
    }

    /**
     * Each inline view is 200 wide at the left edge, placed only by its top margin.
     */
    private fun inlineView(height: Int, top: Int) = FrameLayout(activity).also {
        screen.addView(it, FrameLayout.LayoutParams(200, height).apply { topMargin = top })
    }

    private fun PWAdPlayerView.button(label: String): Button =
        (0 until childCount).map { getChildAt(it) }.filterIsInstance<Button>().first { it.text == label }
}
