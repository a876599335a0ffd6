/*
 * Picks the shell launcher script name for a tool instance. The channel's name comes first and the
 * tool's launcher name is the fallback. On Windows a .cmd suffix is added, so "idea" becomes
 * "idea.cmd".
 */
package com.jetbrains.toolbox.shell.name

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.shell.model.shellLauncher
import com.jetbrains.toolbox.shell.model.shellLauncherName
import com.jetbrains.toolbox.tools.model.ToolInstance

class ShellLauncherNameResolverImpl(private val os: OS.Type = OS.type) : ShellLauncherNameResolver {
  override fun resolveName(toolInstance: ToolInstance): String? {
    var scriptName = toolInstance.channel.shellLauncherName
    if (scriptName == null) {
      // When neither source gives a name, the result is null and the suffix step is skipped.
      scriptName = toolInstance.tool.shellLauncher?.name ?: return null
    }

    //add .cmd extension on windows if missing
    if (os == OS.Type.Windows && !scriptName.endsWith(".cmd"))
      scriptName = "$scriptName.cmd"

    return scriptName
  }

  companion object
}
