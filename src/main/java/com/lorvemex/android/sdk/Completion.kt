/*
 * Declares two public single-method callback types, so Kotlin lambdas convert to them by SAM
 * conversion.
 */
package com.lorvemex.android.sdk

/** One-shot result of an SDK operation, called on the main thread. */
@LorvemexAPI
fun interface Completion<in T> {
    fun done(result: T)
}

/** Repeated event delivered by the SDK, called on the main thread. */
@LorvemexAPI
fun interface Callback<in T> {
    fun call(value: T)
}
