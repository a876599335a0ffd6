/*
 * Passes each collected value together with the one before it, starting from the given initial
 * value, to an action or to a filter predicate.
 */
@file:JvmName("FlowExtensionsKt__FlowExtensionsKt")

package com.jetbrains.toolbox.common.coroutines.flow

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter

suspend fun <T : Any> Flow<T>.onChange(initial: T, operation: suspend (T, T) -> Unit) {
  var previous = initial
  collect { t ->
    operation(previous, t)
    previous = t
  }
}

suspend fun <T : Any> Flow<T>.filterChanged(
  initial: T,
  predicate: suspend (T, T) -> Boolean,
): Flow<T> {
  // This state is created once per call, so every collection of the returned flow shares and
  // advances it.
  var previous = initial
  return filter { t ->
    val result = predicate(previous, t)
    previous = t
    result
  }
}
