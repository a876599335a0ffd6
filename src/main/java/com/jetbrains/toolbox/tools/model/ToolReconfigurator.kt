package com.jetbrains.toolbox.tools.model

/**
 * Implement this interface to re-configure a tool.
 */
interface ToolReconfigurator : ToolConfigurator {
    /**
     * Re-configure a [ToolInstance].
     *
     * @return an updated instance of the tool.
     */
    suspend fun reconfigure(toolInstance: ToolInstance): ToolInstance
}
