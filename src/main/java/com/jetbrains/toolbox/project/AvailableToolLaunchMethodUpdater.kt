/*
 * Turns a project's managed-tool sources into install launch methods, one for each distinct tool
 * found in the current available-tools state. Only file-system projects and Fleet workspaces
 * qualify. Any other project, or a project with no managed-tool sources, yields an empty list.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.tools.model.AvailableTools
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

class AvailableToolLaunchMethodUpdater(
  override val externalStateFlow: StateFlow<AvailableTools>,
  coroutineScope: CoroutineScope,
): LaunchMethodUpdater<AvailableTools>(coroutineScope) {

  override val order: Int = 3

  override suspend fun getLaunchMethods(
    project: Project,
    sources: Collection<ProjectSource>,
    externalState: AvailableTools
  ): List<LaunchMethodWithPriority> {
    val toolSources = when (project) {
      is FileSystemProject -> sources.filterIsInstance<ManagedToolProjectSource>()
      is FleetWorkspace -> sources.filterIsInstance<ManagedToolProjectSource>()
      else -> emptyList()
    }
    return if (toolSources.isEmpty()) {
      emptyList()
    } else {
      managedToolSourcesToLaunchMethods(toolSources, externalState)
    }
  }

  private fun managedToolSourcesToLaunchMethods(toolSources: Collection<ManagedToolProjectSource>, availableTools: AvailableTools): List<LaunchMethodWithPriority> {
    // The set removes duplicates, so two sources naming the same tool give one launch method.
    val toolIds = toolSources.map { it.toolId }.toSet()
    return toolIds.mapNotNull {
      // Tools absent from the available map are dropped. For a found tool, the id is "install-"
      // followed by the tool id, and the tool's order value becomes an OTHER priority. For
      // example, order value 5 gives priority OTHER 5.
      val availableTool = availableTools.tools[it]
      if(availableTool == null) {
        null
      } else {
        LaunchMethodWithPriority(
          AvailableToolInstallAndOpenProject(
            id = LaunchMethodId("install-$it"),
            toolId = it,
          ),
          LaunchMethodPriority(
            LaunchMethodPriority.Type.OTHER,
            availableTool.tool.orderValue.toLong(),
          )
        )
      }
    }
  }
}
