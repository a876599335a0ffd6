/*
 * Builds a macOS bash launcher that starts a new instance of the resolved application with open
 * -na, passing arguments after --args; --wait or -w also adds -W so the script blocks until exit.
 */
package com.jetbrains.toolbox.shell.generator

import com.jetbrains.toolbox.shell.model.ToolInfo
import com.jetbrains.toolbox.shell.resolver.ExecutableResolver

class MacIntellijLauncherGenerator(
    override val applicationFullNameVersion: String,
    private val resolver: ExecutableResolver,
) : AbstractShellLauncherGenerator() {

    override fun generateShellScript(tool: ToolInfo): String {
        val executablePath = resolver.resolveExecutablePath(tool)
        val headerComment = createHeaderComment()
        // Both -w and --wait are forwarded as --wait, and any argument containing a space is
        // wrapped in literal double quotes.
        return """
      |#!/bin/bash
      |#$headerComment
      |
      |declare -a intellij_args=()
      |declare -- wait=""
      |
      |for o in "${'$'}@"; do
      |  if [[ "${'$'}o" = "--wait" || "${'$'}o" = "-w" ]]; then
	    |    wait="-W"
      |    o="--wait"
      |  fi
      |  if [[ "${'$'}o" =~ " " ]]; then
      |    intellij_args+=("\"${'$'}o\"")
      |  else
      |    intellij_args+=("${'$'}o")
      |  fi
      |done
      |
      |open -na "$executablePath" ${'$'}wait --args "${'$'}{intellij_args[@]}"
    """.trimMargin()
    }
}
