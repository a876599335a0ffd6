/*
 * Writes a generated launcher script for a tool to a given path, first creating parent directories
 * and refusing to replace a directory. The text is encoded in the platform's system charset.
 * Outside Windows the file then has its read, write and execute permissions set.
 */
package com.jetbrains.toolbox.shell.creator

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.common.io.setExecutable
import com.jetbrains.toolbox.common.io.setReadable
import com.jetbrains.toolbox.common.io.setWritable
import com.jetbrains.toolbox.shell.generator.ShellLauncherGenerator
import com.jetbrains.toolbox.shell.model.ToolInfo
import okio.FileSystem
import okio.Path

class ScriptCreator(private val generator: ShellLauncherGenerator, private val fileSystem: FileSystem) :
    ShellLauncherCreator {
    override fun createLauncher(tool: ToolInfo, file: Path) {
        val metadata = fileSystem.metadataOrNull(file)
        // check throws IllegalStateException if a directory occupies the path; a missing path or
        // an existing regular file passes, and that file is overwritten.
        check(metadata == null || !metadata.isDirectory) { "Unable to create script file at '$file' because there is a directory at this path." }

        file.parent?.let {
            fileSystem.createDirectories(it)
        }

        val shellScript = generator.generateShellScript(tool)

        fileSystem.write(file) {
            writeString(shellScript, OS.systemCharset)
        }

        // On Windows no permission changes are made and the method ends after writing.
        if (com.jetbrains.toolbox.common.platform.OS.isWindows) return

        with(fileSystem) {
            setReadable(file, true, false)
            setWritable(file, true, true)
            setExecutable(file, true, false)
        }
    }
}
