/*
 * Provides a reflective cast that returns a type mismatch as a Result failure instead of throwing
 * ClassCastException.
 */
package com.lorvemex.android.sdk

/**
 * Checked casts for values read at runtime, in the form Runtime's invoke takes.
 */
internal object Casts {
    /**
     * Null passes as Success(null) and a value of type as Success(value); any other value fails.
     * As with Guard.Mapper, a failure carries only Unit.
     */
    fun <T> safeCast(value: Any?, type: Class<T>): Result<T?, Unit> =
        if (value == null) {
            Result.Success(null)
        } else if (type.isInstance(value)) {
            // isInstance already held, so cast cannot throw here. For example, a boxed 5 passes
            // against Integer::class.java and fails against String::class.java.
            Result.Success(type.cast(value))
        } else {
            Result.Failure(Unit)
        }
}
