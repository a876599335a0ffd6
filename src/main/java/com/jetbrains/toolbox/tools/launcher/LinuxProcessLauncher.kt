/*
 * Launches a tool on Linux from its canonical command path. It runs the tool under
 * /usr/bin/setsid, with the tool's directory passed along, unless the caller waits, the tool
 * disallows setsid, or setsid is missing. In those cases it runs the tool directly.
 */
package com.jetbrains.toolbox.tools.launcher

import com.jetbrains.toolbox.common.concurrent.assertNotMainThread
import com.jetbrains.toolbox.common.io.isExecutable
import com.jetbrains.toolbox.common.io.isSystem
import com.jetbrains.toolbox.interop.ProcessRunner
import java.io.File
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.tinylog.kotlin.Logger

class LinuxProcessLauncher(override val processes: ProcessRunner, private val fileSystem: FileSystem) : ProcessLauncher() {
    override fun launch(
        toolParameters: ToolParameters, processParameters: ProcessParameters
    ): ProcessHandle? {
        // Resolving the canonical path touches the file system, so this must not run on the main
        // thread.
        assertNotMainThread("java.io.File.canonicalPath")
        val canonicalPath = toolParameters.command?.let { File(it.toFile().canonicalPath) }
        if (canonicalPath == null) {
            Logger.warn("Could not launch tool, command is not specified")
            return null
        }

        val setsid = File("/usr/bin/setsid")
        // Only the system file system is probed for setsid; on any other file system setsid is
        // assumed to be usable.
        val useSetsid = if (fileSystem.isSystem) {
            fileSystem.isExecutable(setsid.toOkioPath())
        } else {
            true
        }
        if (!useSetsid) {
            Logger.warn("$setsid executable is not found")
        }

        return if (processParameters.wait || !toolParameters.allowsSetsid || !useSetsid) {
            executeProcess(
                canonicalPath,
                processParameters.copy(arguments = toolParameters.arguments + processParameters.arguments)
            )
        } else {
            // setsid gets the tool path as its first argument, then the tool's arguments, then the
            // process arguments. For example, /opt/t/bin/t.sh with [a] and [p] becomes setsid
            // /opt/t/bin/t.sh a p.
            executeProcess(
                setsid, processParameters.copy(
                    arguments = listOf(canonicalPath.toString()) + toolParameters.arguments + processParameters.arguments,
                ), canonicalPath.parentFile
            )
        }
    }

}
