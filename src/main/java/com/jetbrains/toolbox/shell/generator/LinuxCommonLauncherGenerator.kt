/*
 * Builds a bash launcher that runs the resolved executable path, quoted, forwarding all script
 * arguments unchanged.
 */
package com.jetbrains.toolbox.shell.generator

import com.jetbrains.toolbox.shell.model.ToolInfo
import com.jetbrains.toolbox.shell.resolver.ExecutableResolver

class LinuxCommonLauncherGenerator(
    override val applicationFullNameVersion: String,
    private val resolver: ExecutableResolver,
) : AbstractShellLauncherGenerator() {

    override fun generateShellScript(tool: ToolInfo): String {
        val headerComment = createHeaderComment()
        val executablePath = resolver.resolveExecutablePath(tool)
        // ${'$'} emits a literal dollar sign, so the script gets "$@" instead of Kotlin
        // interpolation.
        return """
    |#!/bin/bash
    |#$headerComment
    |
    |"$executablePath" "${'$'}@"
  """.trimMargin()
    }
}
