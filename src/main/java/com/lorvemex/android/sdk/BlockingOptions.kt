package com.lorvemex.android.sdk

/**
 * Pairs an on/off flag with a count.
 */
internal class BlockingOptions(
    val enabled: Boolean,
    val count: Int
) {
    companion object
}
