/*
 * Builds a Windows batch launcher that gathers its arguments in a shift loop and runs the resolved
 * application through start, adding /wait when --wait or -w appears.
 */
package com.jetbrains.toolbox.shell.generator

import com.jetbrains.toolbox.common.Win32ArgumentHelper
import com.jetbrains.toolbox.shell.model.ToolInfo
import com.jetbrains.toolbox.shell.resolver.ExecutableResolver

class WindowsIntellijLauncherGenerator(
    override val applicationFullNameVersion: String,
    private val resolver: ExecutableResolver,
) : AbstractShellLauncherGenerator() {

    override fun generateShellScript(tool: ToolInfo): String {
        val headerComment = createHeaderComment()
        val executablePath = resolver.resolveExecutablePath(tool)
        val command = Win32ArgumentHelper.quoteArgument(executablePath.toString())
        // passwait is reset for each argument so only the flag itself becomes --wait; the empty ""
        // stops start from taking the quoted command as a window title.
        return """
    |@echo off
    |rem $headerComment
    |
    |set waitarg=
    |set intellij_args=
    |
    |:next
    |set "passwait="
    |if "%~1"=="--wait" set passwait=1
    |if "%~1"=="-w" set passwait=1
    |if defined passwait (set waitarg=/wait)
    |if not "%~1"=="" (
    |  if defined passwait (set "intellij_args=%intellij_args%--wait ") else (set "intellij_args=%intellij_args%%1 ")
    |  shift
    |  goto next
    |)
    |
    |start "" %waitarg% $command %intellij_args%
  """.trimMargin()
    }
}
