package com.jetbrains.toolbox.tools.model

interface ToolUpdateConfigurator : ToolConfigurator {
    /**
     * Takes the updated instance and the one before the update, and returns a ToolInstance, which
     * need not be toolInstance.
     */
    suspend fun configureAfterUpdate(toolInstance: ToolInstance, previousToolInstance: ToolInstance): ToolInstance
}
