/*
 * A StateFlow that never changes, so collectors get its single value once and then suspend until
 * cancelled.
 */
package com.jetbrains.toolbox.common.coroutines.flow

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.suspendCancellableCoroutine

class SingleStateFlow<T>(override val value: T) : StateFlow<T> {
  /**
   * The replay cache is a one-element list, matching the current value.
   */
  override val replayCache: List<T>
    get() = listOf(value)

  override suspend fun collect(collector: FlowCollector<T>): Nothing {
    collector.emit(value)
    // A state flow never completes, so suspend until cancelled.
    suspendCancellableCoroutine<Nothing> {}
  }
}
