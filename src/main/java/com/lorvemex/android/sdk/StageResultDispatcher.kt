/*
 * Passes each stage's result on to its callback without the error. A failure records its Error in
 * the shared errors list under lock and reaches the callback as Failure(Unit). A success passes
 * through with its value unchanged. Only the first, config and context stages have dispatch
 * methods in this class.
 */
package com.lorvemex.android.sdk

import java.util.concurrent.ScheduledFuture
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Passes each stage result on to its callback. A failure's error is kept in errors, and the
 * callback gets only Unit.
 */
class StageResultDispatcher(
    val onFirstDone: (Result<Unit, Unit>) -> Unit,
    val onConfigLoaded: (Result<ConfigWrapper, Unit>) -> Unit,
    val onSecondDone: (Result<Unit, Unit>) -> Unit,
    val onStageOutput: (Result<StageOutput, Unit>) -> Unit,
    val onThirdDone: (Result<Unit, Unit>) -> Unit,
    val onContextReady: (Result<WebViewContext, Unit>) -> Unit,
    val onFourthDone: (Result<Unit, Unit>) -> Unit,
    val onScheduled: (Result<ScheduledFuture<*>, Unit>) -> Unit,
    val onFinished: (Result<Unit, List<Error>>) -> Unit
) {

    /**
     * Guards errors. Callbacks run only after it is released, so a slow callback does not block
     * dispatches on other threads.
     */
    val lock: ReentrantLock = ReentrantLock()

    /**
     * The dispatch methods here append to errors only while holding lock, and never touch
     * pendingCount or closed.
     */
    var pendingCount: Int = 0
    var closed: Boolean = false
    /**
     * Grows by one for each failed dispatch, in the order the lock was taken. ArrayList is not
     * thread-safe, so anyone reading it must hold lock too.
     */
    val errors: ArrayList<Error> = ArrayList()

    fun dispatchFirst(result: Result<Unit, Error>) {
        // Errors are collected under the lock; the callback runs outside it.
        val callbackResult: Result<Unit, Unit> = lock.withLock {
            when (result) {
                is Result.Success -> Result.Success(Unit)
                is Result.Failure -> {
                    // Errors from every stage pile up in this one list and are never cleared here.
                    this.errors.add(result.error)
                    Result.Failure(Unit)
                }
            }
        }
        // Runs after withLock returns, so this callback can run at the same time as dispatches on
        // other threads.
        onFirstDone(callbackResult)
    }

    fun dispatchConfig(result: Result<ConfigWrapper, Error>) {
        val callbackResult: Result<ConfigWrapper, Unit> = lock.withLock {
            when (result) {
                is Result.Success -> {
                    val instance = result.value
                    // The same value object is handed to the callback.
                    Result.Success(instance)
                }
                is Result.Failure -> {
                    this.errors.add(result.error)
                    Result.Failure(Unit)
                }
            }
        }
        // Called for both outcomes. A Failure tells the callback only that the config stage
        // failed; the reason is in errors.
        onConfigLoaded(callbackResult)
    }

    fun dispatchContext(result: Result<WebViewContext, Error>) {
        val callbackResult: Result<WebViewContext, Unit> = lock.withLock {
            when (result) {
                is Result.Success -> {
                    val instance = result.value
                    Result.Success(instance)
                }
                is Result.Failure -> {
                    this.errors.add(result.error)
                    Result.Failure(Unit)
                }
            }
        }
        // As with the other stages, the reason for a failure is left in errors.
        onContextReady(callbackResult)
    }

}
