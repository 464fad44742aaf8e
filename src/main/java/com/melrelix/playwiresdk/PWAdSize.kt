package com.melrelix.playwiresdk

/**
 * An object that stores the size of an ad.
 *
 * @property width width of the ad.
 * @property height height of the ad.
 */
@ConsistentCopyVisibility
data class PWAdSize internal constructor(val width: Int, val height: Int) {
    /**
     * No spaces, width first: a 320 by 50 size prints as "320x50".
     */
    override fun toString(): String {
        return "${width}x$height"
    }
}
