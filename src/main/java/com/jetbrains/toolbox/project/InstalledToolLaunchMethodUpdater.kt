/*
 * Turns the tool manager's channel map into launch methods for folder and workspace projects. For
 * every managed-tool source of such a project, each installed channel of the same tool becomes an
 * open-project method. The channel that the source itself names is ranked USED, and the other
 * channels are ranked SIMILAR_METHOD_USED. Every method is stamped with the source's last
 * interaction time.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

/**
 * Opens a project in an installed tool: in the very channel that last had it open first, then in
 * the other installed channels of the same tool, the more recently used first.
 */
class InstalledToolLaunchMethodUpdater(
  toolManager: ToolManager,
  private val availableTools: StateFlow<AvailableTools>,
  private val settingsManager: SettingsManager,
  coroutineScope: CoroutineScope,
) : LaunchMethodUpdater<Map<ChannelId, ChannelState>>(coroutineScope) {
  /**
   * This is the position among the model updaters. ProjectManagerImpl applies them sorted by this
   * value, so this updater runs after VcsRootModelUpdater, which has order 1.
   */
  override val order: Int = 2

  override val externalStateFlow: StateFlow<Map<ChannelId, ChannelState>> = toolManager.model

  override suspend fun getLaunchMethods(
    project: Project,
    sources: Collection<ProjectSource>,
    externalState: Map<ChannelId, ChannelState>,
  ): List<LaunchMethodWithPriority> {
    // Other kinds of project, such as the Git repositories added by VcsRootModelUpdater, get no
    // method from here.
    if (project !is FileSystemProject && project !is FleetWorkspace) return emptyList()
    // Channels whose tool is only available, not installed, are dropped before matching.
    val installed = externalState.filterValues { it.tool is InstalledTool }
    return sources.filterIsInstance<ManagedToolProjectSource>().flatMap { source ->
      installed.filterValues { it.tool.toolId == source.toolId }.keys.map { channelId ->
        val usedHere = source is InstalledToolProjectSource && source.channelId == channelId
        // Example: take a source for channel A with lastInteraction at 1000 ms, and installed
        // channels A and B of the same tool. The result is open-A as USED and open-B as
        // SIMILAR_METHOD_USED, both with priority time 1000.
        LaunchMethodWithPriority(
          InstalledToolOpenProject(LaunchMethodId("open-${channelId.value}"), channelId),
          LaunchMethodPriority(
            if (usedHere) LaunchMethodPriority.Type.USED else LaunchMethodPriority.Type.SIMILAR_METHOD_USED,
            source.lastInteraction.toEpochMilliseconds(),
          )
        )
      }
    }
  }
}
