package com.jetbrains.toolbox.tools.model

interface ToolUpdateConfigurator : ToolConfigurator {
    /**
     * Takes both the old and new instances and returns a ToolInstance, which need not be
     * newInstance.
     */
    suspend fun configureAfterUpdate(oldInstance: ToolInstance, newInstance: ToolInstance): ToolInstance
}
