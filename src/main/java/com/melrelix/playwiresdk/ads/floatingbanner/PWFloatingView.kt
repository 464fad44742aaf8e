/*
 * A FrameLayout that positions itself in its parent only through its layout size and translation
 * offsets. layoutSuperimposed matches another view's rectangle on screen, and layoutCornered docks
 * it at a corner. resolveFullScreen expands it to the parent and exitFullScreen restores the saved
 * size and offsets. Every move goes through place, which also ends any full-screen state.
 */
package com.melrelix.playwiresdk.ads.floatingbanner

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.melrelix.playwiresdk.ads.adplayerview.PWAdPlayerView

/**
 * The holder a floating banner's ad view moves to when no inline view remains. It is meant to sit
 * at the top left of a parent that covers the screen (e.g. a FrameLayout over the content) and
 * only places itself in that parent; the presenter moves the ad view in and out.
 */
internal class PWFloatingView(context: Context) : FrameLayout(context) {
    /**
     * 16 dp converted to pixels and truncated; for example, a density of 2.625 gives 42 px.
     */
    private val margin = (16 * resources.displayMetrics.density).toInt()

    /** The player view taken to full screen, and the place the floating view had before. */
    private var fullScreenPlayer: PWAdPlayerView? = null
    /**
     * Holds width, height, left and top in that order: resolveFullScreen writes them and
     * exitFullScreen destructures them.
     */
    private var placeBeforeFullScreen = IntArray(4)

    /**
     * Covers the target's on-screen rectangle, so the ad view can move here without a visible jump.
     */
    fun layoutSuperimposed(target: View) {
        val targetOnScreen = IntArray(2)
        val parentOnScreen = IntArray(2)
        target.getLocationOnScreen(targetOnScreen)
        (parent as? View)?.getLocationOnScreen(parentOnScreen)
        // The translation offset is measured from the parent's top left, so the difference in
        // screen positions is used. For example, a target at screen (100, 300) in a parent at (0,
        // 80) gives left 100 and top 220. With no parent, the origin is (0, 0).
        place(target.width, target.height, targetOnScreen[0] - parentOnScreen[0], targetOnScreen[1] - parentOnScreen[1])
    }

    /**
     * Docks at the corner of the parent, a margin away from its edges, keeping the current size.
     */
    fun layoutCornered(corner: FloatingViewCorner) {
        val parentView = parent as? View
        // A pixel size from the layout params is used first. MATCH_PARENT (-1), WRAP_CONTENT (-2)
        // and missing params fall back to the measured size.
        val width = layoutParams?.width?.takeIf { it >= 0 } ?: this.width
        val height = layoutParams?.height?.takeIf { it >= 0 } ?: this.height
        // These are the offsets that leave a margin at the far edges. For example, a parent 1080
        // wide, a view 320 wide and a margin of 42 give 718. With no parent they come out
        // negative.
        val right = (parentView?.width ?: 0) - width - margin
        val bottom = (parentView?.height ?: 0) - height - margin
        when (corner) {
            FloatingViewCorner.TOP_LEFT -> place(width, height, margin, margin)
            FloatingViewCorner.TOP_RIGHT -> place(width, height, right, margin)
            FloatingViewCorner.BOTTOM_LEFT -> place(width, height, margin, bottom)
            FloatingViewCorner.BOTTOM_RIGHT -> place(width, height, right, bottom)
        }
    }

    /**
     * Takes the player view to full screen: the floating view, which holds it, covers its whole
     * parent until exitFullScreen.
     */
    fun resolveFullScreen(adPlayerView: PWAdPlayerView) {
        // A second call while already full screen is ignored, so the saved place is not
        // overwritten with the full-screen size.
        if (fullScreenPlayer != null) return
        val params = layoutParams
        // Saves the params size, which may be MATCH_PARENT or WRAP_CONTENT, and the current
        // offsets truncated to whole pixels.
        placeBeforeFullScreen = intArrayOf(params?.width ?: width, params?.height ?: height, translationX.toInt(), translationY.toInt())
        place(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0)
        // place clears fullScreenPlayer, so it must be set after that call, not before.
        fullScreenPlayer = adPlayerView
    }

    /**
     * Returns from full screen to the place held before. A null player view means whichever is in
     * full screen; another player view than that one changes nothing.
     */
    fun exitFullScreen(adPlayerView: PWAdPlayerView?) {
        val player = fullScreenPlayer ?: return
        // A non-null view that is not the full-screen one leaves full screen as it is.
        if (adPlayerView != null && adPlayerView !== player) return
        val (width, height, left, top) = placeBeforeFullScreen
        // place clears fullScreenPlayer, so a second exitFullScreen returns at its first line.
        place(width, height, left, top)
    }

    /** Every placement ends full screen, so a later exitFullScreen cannot undo it. */
    private fun place(width: Int, height: Int, left: Int, top: Int) {
        fullScreenPlayer = null
        // The existing params object is reused so that its type still matches the parent's; a
        // FrameLayout.LayoutParams is created only when the view has none.
        val params = layoutParams ?: LayoutParams(width, height)
        params.width = width
        params.height = height
        // Assigning layoutParams requests a layout pass, which applies the new size.
        layoutParams = params
        // Translation moves the drawn view without another layout pass.
        translationX = left.toFloat()
        translationY = top.toFloat()
    }
}
