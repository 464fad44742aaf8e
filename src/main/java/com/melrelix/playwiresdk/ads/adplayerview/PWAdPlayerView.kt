/*
 * A FrameLayout with two buttons laid over it, whose clicks go to an optional delegate along with
 * the view itself.
 */
package com.melrelix.playwiresdk.ads.adplayerview

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout

/**
 * The view of a video banner, with a "Close" button at its top end and a "Full screen" button at
 * its bottom end. Each press goes to the delegate.
 *
 * @property delegate receives the presses; nothing happens while it is null.
 */
class PWAdPlayerView internal constructor(context: Context) : FrameLayout(context) {
    var delegate: PWAdPlayerViewDelegate? = null

    init {
        // delegate is read when the click happens, so a delegate set after construction still
        // receives presses.
        addButton("Close", Gravity.TOP or Gravity.END) { delegate?.closePressed(this) }
        addButton("Full screen", Gravity.BOTTOM or Gravity.END) { delegate?.fullScreenPressed(this) }
    }

    private fun addButton(label: String, gravity: Int, onPress: () -> Unit) {
        val button = Button(context)
        button.text = label
        button.setOnClickListener { onPress() }
        // FrameLayout.LayoutParams with a gravity pins each button to its corner at its natural
        // size; where the buttons overlap, the one added later is drawn on top.
        addView(button, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity))
    }
}
