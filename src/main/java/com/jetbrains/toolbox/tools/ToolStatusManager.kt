/*
 * Exposes a nullable map of status per tool and a suspending shutdown for each tool.
 */
package com.jetbrains.toolbox.tools

import kotlinx.coroutines.flow.StateFlow

interface ToolStatusManager<ToolId, ToolStatus> {
    val status: StateFlow<Map<ToolId, ToolStatus>?>
    suspend fun shutdown(id: ToolId): Boolean
}
