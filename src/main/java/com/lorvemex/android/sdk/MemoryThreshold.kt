/*
 * A threshold that is either absent (None) or a Double value (Threshold).
 */
package com.lorvemex.android.sdk

/**
 * Either no measure at all or a double value.
 */
internal sealed class MemoryThreshold {
    object None : MemoryThreshold()
    class Threshold(val value: Double) : MemoryThreshold()
}
