/*
 * Exposes the current collection of tools with their versions as an observable StateFlow.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.tools.model.ToolWithVersions
import kotlinx.coroutines.flow.StateFlow

interface AvailableToolSource {
    val state: StateFlow<Collection<ToolWithVersions>>
}
