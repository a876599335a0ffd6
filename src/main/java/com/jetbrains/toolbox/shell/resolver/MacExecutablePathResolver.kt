/*
 * Finds a tool's executable by reading the plist of its install directory. It throws
 * IllegalStateException, through check or error, when that directory is missing or no path can be
 * read.
 */
package com.jetbrains.toolbox.shell.resolver

import com.jetbrains.toolbox.interop.PlistResolver
import com.jetbrains.toolbox.shell.model.ToolInfo
import okio.FileSystem
import okio.Path

internal class MacExecutablePathResolver(
    private val fileSystem: FileSystem,
    private val plistResolver: PlistResolver
) : ExecutablePathResolver {

    override fun resolveExecutablePath(tool: ToolInfo): Path {
        check(fileSystem.exists(tool.installDir)) { "Failed to resolve executable path for ${tool.installDir}" }

        return plistResolver.resolveExecutablePath(tool.installDir)
            ?: error("Failed to read plist info of ${tool.installDir}")
    }
}
