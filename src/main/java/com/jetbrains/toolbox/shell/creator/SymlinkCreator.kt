/*
 * Makes the launcher a symbolic link to the tool's resolved executable, after checking that no
 * directory occupies the path and creating its parent directories.
 */
package com.jetbrains.toolbox.shell.creator

import com.jetbrains.toolbox.shell.model.ToolInfo
import com.jetbrains.toolbox.shell.resolver.ExecutableResolver
import okio.FileSystem
import okio.Path

class SymlinkCreator(
    private val resolver: ExecutableResolver,
    private val fileSystem: FileSystem
) : ShellLauncherCreator {
    override fun createLauncher(tool: ToolInfo, file: Path) {
        val metadata = fileSystem.metadataOrNull(file)
        check(metadata == null || !metadata.isDirectory) { "Unable to create symlink at '$file' because there is a directory at this path." }
        file.parent?.let {
            fileSystem.createDirectories(it)
        }

        val executablePath = resolver.resolveExecutablePath(tool)
        // Anything already at the path is removed first so the symlink can be created in its
        // place; okio's delete does not fail when nothing is there.
        fileSystem.delete(file)
        fileSystem.createSymlink(file, executablePath)
    }
}
