package com.jetbrains.toolbox.shell.resolver

import com.jetbrains.toolbox.shell.model.ToolInfo
import okio.FileSystem

class ExecutableResolverImpl(
    private val fileSystem: FileSystem,
    private val pathResolver: ExecutablePathResolver
) : ExecutableResolver {

    /**
     * Resolves path to the tool executable
     *
     * @throws IllegalStateException if the resolved path doesn't exist
     */
    override fun resolveExecutablePath(tool: ToolInfo) = pathResolver
        .resolveExecutablePath(tool).also {
            // Any path from the delegate that does not exist fails here with
            // IllegalStateException, so callers never receive a missing path.
            check(fileSystem.exists(it)) { "No executable found at '$it'" }
        }
}
