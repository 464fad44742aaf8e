/*
 * A name that is either absent (Null) or holds a String (Value).
 */
package com.lorvemex.android.sdk

/**
 * Either no name at all or a text name.
 */
internal sealed class NullableString {
    object Null: NullableString()
    class Value(val value: String): NullableString()
}
