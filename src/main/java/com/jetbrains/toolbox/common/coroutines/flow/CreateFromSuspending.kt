package com.jetbrains.toolbox.common.coroutines.flow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * This fun allows the flow manipulation after the internal flow creation.
 * The [init] suspending function is made async and the result flow is emitted through the output
 * StateFlow instead of waiting to finish processing it.
 */
fun <T : Any?> CoroutineScope.createFromSuspending(
  defaultValue: T,
  init: suspend () -> StateFlow<T>,
): StateFlow<T> {
  // Until init returns, the result reads from this inner flow, so readers see defaultValue and
  // never wait on init.
  val internalFlow: MutableStateFlow<StateFlow<T>> = MutableStateFlow(MutableStateFlow(defaultValue))

  launch {
    // Swapping the inner flow here makes the returned flow follow the flow init produced.
    internalFlow.value = init()
  }
  return internalFlow.flatMapState { it }
}
