/*
 * Lists the screen corners that layoutCornered can pin a floating banner to.
 */
package com.melrelix.playwiresdk.ads.floatingbanner

enum class FloatingViewCorner {
    TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT
}
