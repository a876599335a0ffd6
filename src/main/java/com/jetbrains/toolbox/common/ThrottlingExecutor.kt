/*
 * Runs submitted actions one at a time on one coroutine, pausing a period after each; the
 * conflated channel keeps only the newest waiting block, so earlier ones are dropped.
 */
package com.jetbrains.toolbox.common

import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

class ThrottlingExecutor(private val period: Duration, coroutineScope: CoroutineScope) {

    private val channel = Channel<() -> Unit>(Channel.CONFLATED)

    init {
        coroutineScope.launch {
            for (action in channel) {
                action()
                delay(period)
            }
        }
    }

    fun execute(block: () -> Unit) {
        channel.trySend(block)
    }
}
