package com.jetbrains.toolbox.shell.name

import com.jetbrains.toolbox.tools.model.AvailableTool

/**
 * Resolves a shell launcher name for a tool
 */
interface ShellLauncherDefaultNameResolver {
    /**
     * Resolves a shell launcher name for a [AvailableTool] or *null* if it doesn't support it
     */
    fun resolveDefaultName(tool: AvailableTool): String?
}
