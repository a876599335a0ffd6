package com.jetbrains.toolbox

import kotlin.time.Duration
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * Runs [action] at most once per [period]; calls made
 * before the period has passed are skipped, not delayed.
 * The period only restarts when [action] returns `true`.
 * It's not a scheduling - i.e. the first call is still
 * executed immediately.
 */
class RepeatAfterPeriod(
    private val period: Duration,
    private val action: suspend () -> Boolean
) {
    private val mutex = Mutex()
    private var lastPerformed = Instant.DISTANT_PAST

    /**
     * The lock makes concurrent callers wait in turn, so action never overlaps and each waiter
     * rechecks the updated timestamp.
     */
    suspend fun performIfNecessary() = mutex.withLock {
        if (lastPerformed + period <= Clock.System.now()) {
            if (action()) {
                // Taken after action returns, so the period counts from completion, not start.
                lastPerformed = Clock.System.now()
            }
        }
    }
}
