package com.lorvemex.android.sdk

/**
 * The result of a one-off scan: whether the ad passed, and the in-app debug id the page echoed.
 */
internal class BlockingOptions(
    val isPassed: Boolean,
    val debugIdInApp: Int
) {
    companion object
}
