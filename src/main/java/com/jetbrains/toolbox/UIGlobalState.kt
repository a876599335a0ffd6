/*
 * Combines a current modal state, changed by a transform function, with a stream of broadcast UI
 * events.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

interface UIGlobalState {
    val state: StateFlow<UIModalState>

    val events: SharedFlow<UIEvent>

    fun updateState(function: (UIModalState) -> UIModalState)
    suspend fun processEvent(event: UIEvent)
}
