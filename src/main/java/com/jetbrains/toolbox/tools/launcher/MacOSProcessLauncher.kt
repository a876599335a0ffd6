/*
 * Launches tools on macOS in one of three ways. Background launches use the executable resolved
 * from the bundle's plist. When the app found under the installation directory differs from it and
 * a command is set, the command's executable runs directly. Otherwise the app directory is opened
 * through /usr/bin/open.
 */
package com.jetbrains.toolbox.tools.launcher

import com.jetbrains.toolbox.common.concurrent.assertNotMainThread
import com.jetbrains.toolbox.common.io.getMacAppUnderDirectory
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.interop.PlistResolver
import com.jetbrains.toolbox.interop.ProcessRunner
import java.io.File
import okio.FileSystem
import okio.Path

internal class MacOSProcessLauncher(
    private val fileSystem: FileSystem,
    private val pListHelper: PlistResolver,
    override val processes: ProcessRunner,
) : ProcessLauncher() {

    override fun launch(
        toolParameters: ToolParameters, processParameters: ProcessParameters
    ): ProcessHandle? {
        val appDir = toolParameters.installationDirectory
        if (!fileSystem.exists(appDir)) {
            errorResult("Application directory not found: $appDir")
        }

        val tpArgs = toolParameters.arguments
        val ppArgs = processParameters.arguments
        if (processParameters.background) {
            pListHelper.resolveExecutablePath(appDir)?.let {
                // Background launches pass tool arguments only when process arguments exist. With
                // [a] and no process arguments, the executable gets no arguments at all.
                val arguments = if (ppArgs.isNotEmpty()) tpArgs + ppArgs else listOf()
                // If the plist yields no executable, control falls through to the regular launch
                // paths below.
                return executeProcess(it.toFile(), processParameters.copy(arguments = arguments))
            }
        }


        if (fileSystem.getMacAppUnderDirectory(appDir) != appDir && toolParameters.command != null) {
            val executable = getExecutable(toolParameters.command!!, appDir)
            return executeProcess(executable, processParameters.copy(arguments = tpArgs + ppArgs))
        } else {
            return executeProcess(
                File("/usr/bin/open"),
                processParameters.copy(arguments = arguments(appDir.toFile(), tpArgs, ppArgs))
            )
        }
    }

    /**
     * Prefers the command path when it exists, then the plist executable, and finally the command
     * path even if it does not exist.
     */
    private fun getExecutable(commandPath: Path, installPath: Path): File {
        return if (fileSystem.exists(commandPath))
            commandPath.toFile()
        else {
            pListHelper.resolveExecutablePath(installPath)?.toFile()
        } ?: commandPath.toFile()
    }

    /**
     * Builds open arguments. For example, X.app with tool args [a] and process args [b] gives -n
     * <canonical X.app path> --args a b.
     */
    private fun arguments(appDirectory: File, toolArgs: List<String>, processArgs: List<String>): List<String> {
        assertNotMainThread("java.io.File.canonicalPath")
        val arguments: MutableList<String> = ArrayList()

        // -n makes open start a new instance even when the app is already running.
        arguments.add("-n")
        arguments.add(appDirectory.canonicalPath)

        // --args is added only when there is at least one argument to forward.
        if (toolArgs.isNotEmpty() || processArgs.isNotEmpty()) {
            arguments.add("--args")
            arguments.addAll(toolArgs)
            arguments.addAll(processArgs)
        }
        return arguments
    }
}
