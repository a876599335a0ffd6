/*
 * Models a result that is still loading or loaded, possibly as null, with helpers that fall back
 * to defaults or drop loading states.
 */
@file:JvmName("LoadableStateKt")

package com.jetbrains.toolbox.api.core.util

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.mapNotNull

sealed interface LoadableState<out T> {
  data object Loading : LoadableState<Nothing>
  class Value<out T>(val value: T?) : LoadableState<T> {
    override fun equals(other: Any?): Boolean = (other as? Value<*>)?.takeIf {
      value == other.value
    } != null

    /**
     * A null value hashes to 0 through Kotlin's nullable hashCode extension.
     */
    override fun hashCode(): Int = value.hashCode()
  }

  val isLoading: Boolean
    get() = this is Loading

  fun takeIfValue(): Value<T>? = this as? Value<T>

  // Falls back to [o] when not loaded, when the value is null or when [block] yields null
  fun <Q> useValue(o: Q, block: (T) -> Q): Value<Q> = Value(takeIfValue()?.value?.let(block) ?: o)

  /**
   * A loaded null, or null from block, gives Loading, so Value(null).map { it } is Loading.
   */
  fun <Q> map(block: (T) -> Q): LoadableState<Q> =
    takeIfValue()?.value?.let(block)?.let { Value(it) } ?: Loading
}

/**
 * Skips both Loading and Value(null).
 */
fun <T> Flow<LoadableState<T>>.filterNotLoading(): Flow<T> = mapNotNull { value ->
  value.takeIfValue()?.value
}
