/*
 * Common contract: turn a ToolInfo into launcher script text.
 */
package com.jetbrains.toolbox.shell.generator

import com.jetbrains.toolbox.shell.model.ToolInfo

interface ShellLauncherGenerator {
    fun generateShellScript(tool: ToolInfo): String
}
