package com.jetbrains.toolbox.shell.resolver

import com.jetbrains.toolbox.shell.model.ToolInfo
import okio.Path

/**
 * Resolves a path to a tool executable and verifies that the path exists
 */
interface ExecutableResolver : ExecutablePathResolver {
    /**
     * Redeclared to add the contract that the returned path exists.
     */
    override fun resolveExecutablePath(tool: ToolInfo): Path
}
