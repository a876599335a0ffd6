/*
 * Builds a Windows batch launcher that runs the resolved executable path, quoted, passing all
 * batch arguments through %*.
 */
package com.jetbrains.toolbox.shell.generator

import com.jetbrains.toolbox.shell.model.ToolInfo
import com.jetbrains.toolbox.shell.resolver.ExecutableResolver

class WindowsCommonLauncherGenerator(
    override val applicationFullNameVersion: String,
    private val resolver: ExecutableResolver,
) : AbstractShellLauncherGenerator() {

    override fun generateShellScript(tool: ToolInfo): String {
        val headerComment = createHeaderComment()
        val executablePath = resolver.resolveExecutablePath(tool)

        // @echo off hides command echoing, and rem turns the header into a batch comment.
        return """
            |@echo off
            |rem $headerComment
            |
            |"$executablePath" %*
    """.trimMargin()
    }
}
