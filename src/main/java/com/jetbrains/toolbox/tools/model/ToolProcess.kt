/*
 * Exposes a tool's status and process state as StateFlows, plus shutdown, optionally forced.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.tools.ToolStatus
import kotlinx.coroutines.flow.StateFlow

interface ToolProcess {
    suspend fun getStatus(): StateFlow<ToolStatus>

    suspend fun getState(): StateFlow<ToolProcessState>

    suspend fun shutdown(force: Boolean)

}
