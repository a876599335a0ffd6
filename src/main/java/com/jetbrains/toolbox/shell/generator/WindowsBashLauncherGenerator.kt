/*
 * Builds a bash launcher for Unix-like shells on Windows, choosing the executable resolver by
 * application type and converting the Windows path with whichever path tool the shell offers.
 */
package com.jetbrains.toolbox.shell.generator

import com.jetbrains.toolbox.shell.model.ToolInfo
import com.jetbrains.toolbox.shell.resolver.ExecutableResolver

class WindowsBashLauncherGenerator(
    override val applicationFullNameVersion: String,
    private val basicExecutableResolver: ExecutableResolver,
    private val fleetExecutableResolver: ExecutableResolver,
) : AbstractShellLauncherGenerator() {

    override fun generateShellScript(tool: ToolInfo): String {
        // IntellijBased tools use the basic resolver, Fleet tools the Fleet-specific one.
        val resolver = when (tool.appType) {
            ToolInfo.AppType.IntellijBased -> basicExecutableResolver
            ToolInfo.AppType.Fleet -> fleetExecutableResolver
        }
        val executablePath = resolver.resolveExecutablePath(tool)
        val headerComment = createHeaderComment()
        // Tries wslpath, then cygpath; with neither, cmd.exe runs tool.launcherName, and
        // MSYS_NO_PATHCONV=1 keeps MSYS from rewriting /C into a path.
        return """
      |#!/usr/bin/env bash
      |#$headerComment
      |
      |if command -v wslpath > /dev/null; then
      |  "${'$'}(wslpath "$executablePath")" "${'$'}@";
      |elif command -v cygpath > /dev/null; then
      |  "${'$'}(cygpath "$executablePath")" "${'$'}@";
      |else
      |  MSYS_NO_PATHCONV=1 cmd.exe /C "${tool.launcherName}" "${'$'}@"
      |fi
    """.trimMargin()
    }
}
