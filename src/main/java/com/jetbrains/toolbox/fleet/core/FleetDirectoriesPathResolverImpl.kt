/*
 * Resolves where a tool instance's logs live: only the Fleet application gets a path, taken from
 * fleetLogDir, and every other tool id yields null.
 */
package com.jetbrains.toolbox.fleet.core

import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.fleet.FleetDirectoriesPathResolver
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.Path

object FleetDirectoriesPathResolverImpl : FleetDirectoriesPathResolver {
  override fun resolveLogsDirectoryPath(toolInstance: ToolInstance): Path? = when (toolInstance.tool.toolId) {
    WellKnownApplications.fleet -> fleetLogDir()
    else -> null
  }
}
