package com.jetbrains.toolbox.network

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * In a coroutine context, makes download sessions execute their calls on the current thread.
 */
object BlockingCalls : AbstractCoroutineContextElement(BlockingCalls), CoroutineContext.Key<BlockingCalls>
