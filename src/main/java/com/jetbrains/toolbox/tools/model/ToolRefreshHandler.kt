package com.jetbrains.toolbox.tools.model

/**
 * Implement this interface to get notified when a tool should be refreshed and provide locally
 * discovered metadata.
 */
interface ToolRefreshHandler : WithSideEffects {
    /**
     * Callback to update the local tool metadata.
     *
     * Use the received tool instance [toolInstance] to provide new values / update them as needed.
     */
    suspend fun onRefresh(toolInstance: ToolInstance): ToolInstance

    /**
     * By default ignores [initial] and delegates to the single-argument [onRefresh].
     */
    suspend fun onRefresh(toolInstance: ToolInstance, initial: ToolInstance): ToolInstance =
        onRefresh(toolInstance)
}
