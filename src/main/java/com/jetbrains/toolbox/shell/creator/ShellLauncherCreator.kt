/*
 * Contract for producing a launcher for a tool at a given file path.
 */
package com.jetbrains.toolbox.shell.creator

import com.jetbrains.toolbox.shell.model.ToolInfo
import okio.Path

interface ShellLauncherCreator {
    fun createLauncher(tool: ToolInfo, file: Path)
}
