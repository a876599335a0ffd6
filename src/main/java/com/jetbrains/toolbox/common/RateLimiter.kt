package com.jetbrains.toolbox.common

/** Decides whether one more request may go now. */
interface RateLimiter {
    /** True when the request may go; false when it is over the limit. */
    fun ensureRateLimit(): Boolean
}
