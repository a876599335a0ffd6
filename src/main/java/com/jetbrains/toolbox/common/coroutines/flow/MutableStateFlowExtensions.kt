@file:JvmName("FlowExtensionsKt__MutableStateFlowExtensionsKt")

package com.jetbrains.toolbox.common.coroutines.flow

import kotlinx.coroutines.flow.MutableStateFlow

fun <T> MutableStateFlow<List<T>>.getAndUpdateInPlace(
  update: (T?) -> T?,
  predicate: (T) -> Boolean,
): T? {
  var prevValue: T? = null
  // Retries until no other writer changed the list in between, so update may run more than once.
  while (true) {
    val prevList = value
    prevValue = prevList.firstOrNull(predicate)
    val newValue = update(prevValue)
    // Replace the matching elements with the updated value, or drop them if it is null
    val newList = prevList.filterNot(predicate) + listOfNotNull(newValue)
    if (compareAndSet(prevList, newList)) {
      break
    }
  }
  // The element before the update, or null if none matched.
  return prevValue
}
