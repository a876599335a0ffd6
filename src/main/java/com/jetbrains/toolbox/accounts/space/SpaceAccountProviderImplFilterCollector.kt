/*
 * Passes a value downstream only when it is true; it assumes T is actually Boolean.
 */
package com.jetbrains.toolbox.accounts.space

import kotlinx.coroutines.flow.FlowCollector

class SpaceAccountProviderImplFilterCollector<T> constructor(private val downstream: FlowCollector<T>) :
    FlowCollector<T> {
    override suspend fun emit(value: T) {
        if (value as Boolean) {
            downstream.emit(value)
        }
    }
}
