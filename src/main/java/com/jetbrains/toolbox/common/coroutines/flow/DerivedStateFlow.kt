package com.jetbrains.toolbox.common.coroutines.flow

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * A [StateFlow] whose value is computed by [getValue] and whose updates come from [flow].
 */
class DerivedStateFlow<T>(private val getValue: () -> T, private val flow: Flow<T>) :
  StateFlow<T> {

  /**
   * Always exactly one element, the value at the moment of reading.
   */
  override val replayCache: List<T>
    get() = listOf(value)

  /**
   * Recomputed by getValue on every read; nothing is cached.
   */
  override val value: T
    get() = getValue.invoke()

  override suspend fun collect(collector: FlowCollector<T>): Nothing {
    /**
     * We need the [distinctUntilChanged] because [StateFlow] collectors expect no
     * duplicates
     */
    flow.distinctUntilChanged().collect(collector)
    // collect must return Nothing, so this is reached only if flow completes.
    throw IllegalStateException("Unreachable")
  }
}
