package com.jetbrains.toolbox.common

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * A naive implementation of basic rate limiting with a cooldown policy.
 *
 * The limiter remembers when the period started, the number of requests in the period and whether the next period should start at least at given instant.
 *
 * It's thread-safe and lock-free.
 */
class SimpleRateLimiter(
    private val gracePeriod: Duration = 5.seconds,
    private val cooldown: Duration = 10.seconds,
    private val requestsLimit: Int = 3,
    private val clock: Clock = Clock.System
) : RateLimiter {

    /**
     * Start of the current period, or a future instant during cooldown; DISTANT_PAST makes the
     * first call open a period.
     */
    private val nextRateLimitPeriodStart: AtomicReference<Instant> = AtomicReference(Instant.DISTANT_PAST)
    private val requestsInPeriod: AtomicInteger = AtomicInteger(0)

    override fun ensureRateLimit(): Boolean {
        val now = clock.now()
        val lastRateLimitPeriodStart = nextRateLimitPeriodStart.get()
        // Still cooling down: reject without counting.
        if (lastRateLimitPeriodStart > now) {
            return false
        }

        if (lastRateLimitPeriodStart + gracePeriod <= now) {
            // Only the thread winning this swap resets the count.
            if (nextRateLimitPeriodStart.compareAndSet(lastRateLimitPeriodStart, now)) {
                requestsInPeriod.set(0)
            }
        }

        // With defaults, a 4th call within 5 s is rejected and blocks calls for 10 s.
        if (requestsInPeriod.incrementAndGet() > requestsLimit) {
            // Fails if another thread already moved the period, so cooldown is set once.
            if (nextRateLimitPeriodStart.compareAndSet(lastRateLimitPeriodStart, now + cooldown)) {
                requestsInPeriod.set(0)
            }
            return false
        }

        return true
    }
}
