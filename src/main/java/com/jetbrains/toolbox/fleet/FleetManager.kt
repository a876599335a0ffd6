package com.jetbrains.toolbox.fleet

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstallSource
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

/**
 * One-stop-shop API to query internal state of FLEET tools.
 */
internal class FleetManager(
  private val toolManager: ToolManager,
  private val availableTools: StateFlow<AvailableTools>,
  private val buildsNumberToSave: Int = 5
) {
  fun isAnyBuildExists(): Boolean = isAnyLocalBuildExists() || isAnyRemoteBuildExists()

  fun isAnyLocalBuildExists(): Boolean = toolManager.model.value.any { (_, toolState) ->
    toolState.tool.toolId == WellKnownApplications.fleet
  }

  /**
   * A missing Fleet entry or version list counts as no build.
   */
  fun isAnyRemoteBuildExists(): Boolean = availableTools.value.tools[WellKnownApplications.fleet]?.versions?.any() ?: false

  /**
   * Any state other than Idle counts as installing. Returns null when no such Fleet build exists.
   */
  fun getInstalling(buildNumber: BuildNumber): ChannelId? = toolManager.model.value.entries.firstOrNull {
    it.value.tool.toolId == WellKnownApplications.fleet
        && it.value.tool.buildNumber == buildNumber
        && it.value !is ChannelState.Idle
  }?.key

  /**
   * Waits until the channel's install ends; true when the build is installed. The channel's own state
   * is followed: a failed install's channel leaves the model (a failed preparation never enters it).
   */
  suspend fun awaitInstall(channelId: ChannelId): Boolean =
    toolManager.state[channelId]?.first { it is ChannelState.Idle || it is ChannelState.Terminal } is ChannelState.Idle

  /**
   * Uninstalls automatically installed Fleet builds, keeping the newest [buildsNumberToSave]
   * ones and never touching [ignoredBuildNumber].
   */
  fun removeOldBuilds(ignoredBuildNumber: BuildNumber?) {
    // Works on one snapshot of the model. The ignored build is filtered out before counting, so it
    // stays on top of the kept ones. With 7 automatic builds and the default 5, the 2 lowest build
    // numbers are uninstalled.
    toolManager.model.value
      .filter { (_, toolState) ->
        toolState.tool.toolId == WellKnownApplications.fleet
        && toolState.channel.history.source == InstallSource.InstalledAutomatically
        && (ignoredBuildNumber == null || toolState.tool.buildNumber != ignoredBuildNumber)
      }
      .map { (channelId, toolState) -> channelId to toolState.tool.buildNumber }
      .sortedByDescending { it.second }
      .drop(buildsNumberToSave)
      .forEach { (channelId, _) ->
        toolManager.uninstall(channelId)
      }
  }
}
