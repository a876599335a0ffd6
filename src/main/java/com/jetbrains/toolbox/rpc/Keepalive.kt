package com.jetbrains.toolbox.rpc

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * Emits [Unit] each time [period] has elapsed, forever.
 */
fun tickerFlow(period: Duration): Flow<Unit> = flow {
    while (true) {
        delay(period)
        emit(Unit)
    }
}

/**
 * Keepalive (aka Heartbeat) check
 *
 * This function waits for a keepalive that is older than [keepaliveTimeout].
 * If that happens it is assumed that the connection has been lost
 * and the function returns the received keepalive message instant.
 *
 * This function checks every 5 seconds whether the last received keepalive message is older than [keepaliveTimeout].
 */
suspend fun checkKeepalive(
    incoming: Flow<Instant>,
    clock: Clock,
    keepaliveTimeout: Duration
): Instant? {
    val tickerMapped = tickerFlow(5.seconds).map { clock.now() }
    // combine emits only after both flows have emitted, then pairs the latest keepalive with every
    // tick, so silence is still noticed. With a 15s timeout and the last keepalive at 0s, loss is
    // reported at the first tick past 15s, up to 5s late.
    return incoming.combine(tickerMapped) { clientPing, curr -> clientPing to curr }
        .firstOrNull { (clientPing, curr) -> curr - clientPing > keepaliveTimeout }?.first
}
