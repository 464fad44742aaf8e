/*
 * A sealed result with two cases; Nothing in the unused type slot lets either case fit any
 * Result<T, E>.
 */
package com.lorvemex.android.sdk

/**
 * Outcome of an operation: either a value or an error.
 */
@LorvemexAPI
sealed class Result<out T, out E> {
    @LorvemexAPI
    class Success<out T>(val value: T) : Result<T, Nothing>()

    @LorvemexAPI
    class Failure<out E>(val error: E) : Result<Nothing, E>()
}
