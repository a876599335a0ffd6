/*
 * Helpers that wait on, derive from and watch StateFlows; derived flows read the source's current
 * value directly and follow its updates through a mapped flow.
 */
@file:JvmName("FlowExtensionsKt__StateFlowExtensionsKt")

package com.jetbrains.toolbox.common.coroutines.flow

import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.transformLatest

suspend fun <T : Any> StateFlow<T?>.firstNotNull(): T {
  // Leading nulls are skipped and take(1) ends collection after the first non-null value, so
  // result is set before the non-null assertion.
  return dropWhile { it == null }.take(1).let {
    var result: T? = null
    it.collect { value ->
      result = value
    }
    result!!
  }
}

fun <T1, R> StateFlow<T1>.mapState(transform: (T1) -> R): StateFlow<R> {
  return DerivedStateFlow({ transform(value) }, map { transform(it) })
}

/**
 * transformLatest cancels the previous inner flow when the outer value changes, so only the newest
 * inner StateFlow is followed.
 */
fun <T1, R> StateFlow<T1>.flatMapState(transform: (T1) -> StateFlow<R>): StateFlow<R> =
  DerivedStateFlow({ transform(value).value }, transformLatest { emitAll(transform(it)) })

/**
 * The current value is passed as the starting point for change detection.
 */
suspend fun <T : Any> StateFlow<T>.onChange(operation: suspend (T, T) -> Unit) {
  onChange(value, operation)
}
