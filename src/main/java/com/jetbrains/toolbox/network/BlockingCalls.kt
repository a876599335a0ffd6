package com.jetbrains.toolbox.network

import kotlin.coroutines.CoroutineContext

/**
 * In a coroutine context, makes download sessions execute their calls on the current thread.
 */
object BlockingCalls : CoroutineContext.Element, CoroutineContext.Key<BlockingCalls> {
    override val key: CoroutineContext.Key<*> get() = this
}
