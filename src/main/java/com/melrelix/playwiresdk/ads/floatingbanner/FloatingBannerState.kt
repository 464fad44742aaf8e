/*
 * Names the lifecycle stages a floating banner moves through, from waiting to display.
 */
package com.melrelix.playwiresdk.ads.floatingbanner

internal enum class FloatingBannerState {
    PREPARING, PREPARED, INLINE, CORNERED
}
