package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.tools.model.AvailableTools
import kotlinx.coroutines.flow.StateFlow

/**
 * Holds the current AvailableTools as state.
 */
interface AvailableToolProvider {
    val state: StateFlow<AvailableTools>

    /**
     * Suspends until the next change of the available tools, such as one that a feed refresh
     * brings.
     */
    suspend fun awaitRemoteFeedUpdate()
}
