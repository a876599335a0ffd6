package com.jetbrains.toolbox.shell.name

import com.jetbrains.toolbox.tools.model.ToolInstance

/**
 * Resolves a shell launcher name for a tool
 */
interface ShellLauncherNameResolver {
    /**
     * Resolves a shell launcher name for a [ToolInstance] or *null* if tool doesn't support it
     */
    fun resolveName(toolInstance: ToolInstance): String?
}
