package com.jetbrains.toolbox.manager.tool

/**
 * Hands out the [ToolManager] on access, so that holders don't create it when they are created.
 */
interface ToolManagerProvider {
    val toolManager: ToolManager
}
