package com.jetbrains.toolbox.gateway.spaceport.utils

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class Once<T>(private val body: suspend () -> T) {
    private val mu = Mutex()
    /**
     * Holds either the value or the exception, so a failed body is rethrown to every caller and
     * never retried.
     */
    private var result: Result<T>? = null

    // Runs body at most once (non-cancellable) and replays its value or failure to every caller.
    suspend operator fun invoke(): T = mu.withLock {
        if (result == null) {
            // Caller cancellation cannot interrupt body, so result is always set once body starts.
            result = runCatching { withContext(NonCancellable) { body() } }
        }
        result!!.getOrThrow()
    }
}
