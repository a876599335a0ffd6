package com.jetbrains.toolbox.shell.resolver

import com.jetbrains.toolbox.shell.model.ToolInfo
import okio.Path

/**
 * Resolve a path to a tool executable
 */
fun interface ExecutablePathResolver {
    /**
     * Only computes the path; the path is not required to exist.
     */
    fun resolveExecutablePath(tool: ToolInfo): Path
}
