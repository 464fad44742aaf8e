package com.lorvemex.android.sdk

/**
 * Either no level at all or an integer level.
 */
internal sealed class Level {
    object NoLevel: Level()
    class IntLevel(val value: Int): Level()
}
