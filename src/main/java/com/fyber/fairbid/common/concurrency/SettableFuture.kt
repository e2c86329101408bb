/*
 * Wraps CompletableFuture so that a result or failure is set once, from any thread, and each
 * listener runs on the executor it names. withTimeout races the source against a scheduled
 * TimeoutException; whichever completes first wins, and later completions are ignored.
 */
package com.fyber.fairbid.common.concurrency

import java.util.concurrent.*

/** A result set once; its listeners hear it on their executors. */
class SettableFuture<V> {
    fun interface Listener<V> {
        fun onComplete(result: V?, throwable: Throwable?)
    }

    private val future = CompletableFuture<V>()

    fun set(value: V?) = future.complete(value)
    fun setException(throwable: Throwable) = future.completeExceptionally(throwable)
    fun addListener(listener: Listener<V>, executor: Executor) {
        future.whenCompleteAsync({ result, throwable -> listener.onComplete(result, throwable) }, executor)
    }
}

/** Ends as this future, or with a TimeoutException if that is late. */
fun <V> SettableFuture<V>.withTimeout(executor: ScheduledExecutorService, time: Long, unit: TimeUnit) =
    SettableFuture<V>().also { timed ->
        val timer = executor.schedule({ timed.setException(TimeoutException("No answer in $time $unit")) }, time, unit)
        addListener({ result, throwable ->
            timer.cancel(false)
            if (throwable != null) timed.setException(throwable) else timed.set(result)
        }, executor)
    }

/**
 * False for null, since null is not a TimeoutException.
 */
fun Throwable?.isTransientFailureTimeout() = this is TimeoutException
