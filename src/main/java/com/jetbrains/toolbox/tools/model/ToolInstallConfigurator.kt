package com.jetbrains.toolbox.tools.model

/**
 * Modifies the [ToolInstance] after installation of a tool.
 */
interface ToolInstallConfigurator : ToolConfigurator {
    /**
     * Changes come back through the returned value, since ToolInstance's properties are read-only.
     */
    suspend fun configureAfterInstall(instance: ToolInstance): ToolInstance
}
