@file:JvmName("LoadableStateKt")

package com.jetbrains.toolbox.api.core.util

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.mapNotNull

/**
 * Drops Loading and Values holding null, so collectors only receive non-null values.
 */
fun <T> Flow<LoadableState<T>>.filterNotLoading(): Flow<T> = mapNotNull { value ->
  value.takeIfValue()?.value
}
