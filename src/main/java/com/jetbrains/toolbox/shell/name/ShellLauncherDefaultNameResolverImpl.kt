package com.jetbrains.toolbox.shell.name

import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.AvailableTool

object ShellLauncherDefaultNameResolverImpl : ShellLauncherDefaultNameResolver {

  /**
   * The Fleet check must come first: it yields a name even when intelliJProperties is null.
   */
  override fun resolveDefaultName(tool: AvailableTool) = when {
    //Fleet doesn't have a shellScriptName and doesn't work properly without, so just use the applicationType as the script name
    tool.applicationType == WellKnownApplications.fleet -> {
      tool.getFallbackScriptName()
    }

    //otherwise surface as null name if it doesn't support shell script
    tool.intelliJProperties == null -> null

    //use the shellScriptName if CLI uses, otherwise fallback to the tool id
    else -> tool.intelliJProperties?.shellScriptName ?: tool.getFallbackScriptName()
  }

  /**
   * Lowercases the application type value, so a value "ABC" becomes "abc".
   */
  private fun AvailableTool.getFallbackScriptName() = applicationType.value.lowercase()
}
