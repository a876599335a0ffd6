/*
 * Publishes a value as a read-only StateFlow but lets a suspend block hold back changes. Calls to
 * update during withLock are parked, and only the last one is published when the block ends, even
 * if it throws.
 */
package com.jetbrains.toolbox.gateway.spaceport.utils

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

class LockableState<T>(initialState: T) {
    private val _stateFlow = MutableStateFlow(initialState)
    val state = _stateFlow.asStateFlow()

    private val isLocked = AtomicBoolean(false)
    private val pendingUpdate = AtomicReference<T?>(null)

    suspend fun withLock(block: suspend () -> Unit) {
        isLocked.set(true)
        try {
            block()
        } finally {
            // Clearing the flag and flushing under the same monitor as update means a concurrent
            // update cannot be parked after the flush and left unpublished.
            synchronized(pendingUpdate) {
                isLocked.set(false)
                pendingUpdate.get()?.let { newValue ->
                    _stateFlow.value = newValue
                    pendingUpdate.set(null)
                }
            }
        }
    }

    fun update(newState: T) {
        synchronized(pendingUpdate) {
            // A later parked value overwrites an earlier one.
            if (!isLocked.get())
                _stateFlow.value = newState
            else
                pendingUpdate.set(newState)
        }
    }
}
