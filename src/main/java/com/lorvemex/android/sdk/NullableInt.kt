/*
 * An integer level that is either absent (Null) or holds an Int (Value).
 */
package com.lorvemex.android.sdk

/**
 * Either no level at all or an integer level.
 */
internal sealed class NullableInt {
    object Null: NullableInt()
    class Value(val value: Int): NullableInt()
}
