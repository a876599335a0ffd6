/*
 * Forwards only true values to the wrapped collector and drops false values without emitting
 * anything.
 */
package com.jetbrains.toolbox.entry

import kotlinx.coroutines.flow.FlowCollector

class FilteredBooleanCollector(
  private val downstream: FlowCollector<Boolean>
) : FlowCollector<Boolean> {
  override suspend fun emit(value: Boolean) {
    if (value) {
      downstream.emit(value)
    }
  }
}
