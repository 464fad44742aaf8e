/*
 * Builds a detection event for a placement id from a fixed record, then posts either the event or
 * the failure to the callback on the main handler.
 */
package com.lorvemex.android.sdk

import android.util.Log

internal class DetectionEventTask(
    lorvemex: Lorvemex,
    private val callback: (Result<DetectionObserving.Event, Error>) -> Unit,
    private val eventFactory: EventFactory,
    private val record: DetectionObserving.Internal.Record
) : (String) -> Unit {

    private fun dispatch(placementId: String) {
        val result: Result<Any, Error> = try {
            Result.Success(
                eventFactory(record, placementId)
            )
        } catch (error: Throwable) {
            // Any throwable from the factory becomes an unexpected error, and the Log call is
            // guarded too, so nothing escapes before the post.
            Error.Unexpected.fromThrowable(error).also {
                try {
                    Log.e("LorvemexSDK", "Unexpected error $it")
                } catch (_: Throwable) {
                }
            }.let { Result.Failure(it) }
        }
        // The cast lets ResultRunnable carry the event callback, because a success here only ever
        // holds the factory's event.
        @Suppress("UNCHECKED_CAST")
        Guard.mainHandler.post(ResultRunnable(callback as (Result<Any, Error>) -> Unit, result))
    }

    override fun invoke(placementId: String) {
        dispatch(placementId)
    }
}
