/*
 * Finds a tool of one of the compatible application types with a build at least the minimum
 * version, and installs one if none is already there. Progress comes out as a cold flow: Started
 * always comes first, then either InstalledOrFound, NotFound, or Installing followed by Failed or
 * InstalledOrFound. The channel waits run as async jobs in the injected scope rather than in the
 * collector's, so they are cancelled explicitly once scanning ends. The search and the install
 * both use waitForStableState, which suspends until a channel reaches Idle or Terminal.
 */
package com.jetbrains.toolbox.educational

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstallSource
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.State
import com.jetbrains.toolbox.tools.model.ToolBuild
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import org.tinylog.kotlin.Logger

/**
 * Finds an already installed suitable tool or installs one
 */
class EducationalToolManager(
  private val toolManager: ToolManager,
  private val availableTools: StateFlow<AvailableTools>,
  private val coroutineScope: CoroutineScope,
) {
  fun findSuitableToolOrInstall(
    compatibleToolIds: List<ApplicationType>,
    minVersion: BuildNumber,
  ): Flow<ToolInstallationState> = flow {
    Logger.info(
      "Try looking for already installed tools with at least $minVersion version")
    emit(Started)
    // Wait for a stable state of every channel that holds one of the compatible tools
    val toolStateJobs = mutableListOf<Deferred<ChannelStatus?>>()
    // Jobs are added in the order of compatibleToolIds, so channels of earlier types are checked
    // first; a channel is matched by the tool in its state at the moment of this scan.
    for (toolId in compatibleToolIds) {
      for ((channelId, toolFlow) in toolManager.state) {
        if (toolFlow.value.tool.toolId == toolId) {
          toolStateJobs.add(coroutineScope.async {
            waitForStableState(channelId)
          })
        }
      }
    }

    try {
      for (stateJob in toolStateJobs) {
        // Jobs are awaited in order, so a later idle channel cannot win over an earlier one that
        // is still busy; null means the channel has left toolManager.state and is skipped.
        val status = stateJob.await() ?: continue
        val (channelId, channelState) = status
        // A channel that settles in Terminal is not a usable installed tool, so it is passed over.
        if (channelState is ChannelState.Idle) {
          val tool = channelState.tool
          val toolIdWithVersion = "${tool.toolId} (${tool.buildNumber})"
          // For example, an installed 231.5 with minVersion 232.1 is skipped, and the next channel
          // is awaited.
          if (tool.buildNumber < minVersion) {
            Logger.info("$toolIdWithVersion is already installed but its version less than $minVersion")
            continue
          }

          Logger.info("Installed suitable tool is found: $toolIdWithVersion")
          emit(InstalledOrFound(
            InstalledToolInfo(channelId, tool, installed = false)))
          // Returning here still runs the finally block, which cancels the waits that were never
          // awaited.
          return@flow
        }
      }
    } finally {
      // This also runs if the collector is cancelled or emit throws, so no wait stays alive in
      // coroutineScope.
      toolStateJobs.forEach { it.cancel() }
    }

    Logger.info("Already installed suitable tool is not found")
    installAndWait(compatibleToolIds, minVersion)
  }

  private suspend fun FlowCollector<ToolInstallationState>.installAndWait(
    compatibleToolIds: List<ApplicationType>,
    minVersion: BuildNumber,
  ) {
    // This reads the current snapshot of available tools once and does not wait for it to update.
    val tools = availableTools.value.tools
    // For any tool that a) is compatible with the IDE and b) is at least of the minimal required version
    // at lest one would suite
    val toBeInstalled = compatibleToolIds
      .mapNotNull { tools[it] }
      .firstOrNull { it.stableToolBuild.build.id >= minVersion }

    // toBeInstalled is the first compatible type, in list order, that has an available entry whose
    // stable build is at least minVersion; types missing from tools are dropped.
    if (toBeInstalled == null) {
      Logger.info("Failed to find tool to install with at least `$minVersion` version")
      emit(NotFound)
      return
    }

    val buildToInstall = toBeInstalled.stableToolBuild
    val toolIdWithVersion = "${toBeInstalled.tool.applicationType} (${buildToInstall.build.id})"
    Logger.info("Try installing $toolIdWithVersion")
    emit(Installing(buildToInstall))
    val channelId = toolManager.install(buildToInstall, InstallSource.InstalledAutomatically)
    // The new channel is awaited until it settles, so the result shows the outcome of the install.
    val stableState = waitForStableState(channelId)
    // A missing channel or a Terminal state both end as Failed.
    val installedTool = stableState?.channelState as? ChannelState.Idle
    if (installedTool == null) {
      Logger.info("Failed to install $toolIdWithVersion")
      emit(Failed)
    } else {
      Logger.info("$toolIdWithVersion is successfully installed")
      emit(InstalledOrFound(
        InstalledToolInfo(channelId, installedTool.tool, installed = true)))
    }
  }

  /**
   * Returns [ChannelState.Idle] and [ChannelState.Terminal] state as a stable state of [StateFlow] by [channelId]
   * or null if tool model with the given [channelId] does not exist
   */
  private suspend fun waitForStableState(channelId: ChannelId): ChannelStatus? =
    toolManager.state[channelId]
      ?.first { it is ChannelState.Idle || it is ChannelState.Terminal }
      ?.let { state ->
        ChannelStatus(channelId, state)
      }

  /**
   * Every flow ends with exactly one TerminalToolInstallationState, which is its last value.
   */
  sealed interface ToolInstallationState
  data object Started : ToolInstallationState
  data class Installing(val build: ToolBuild) : ToolInstallationState
  sealed interface TerminalToolInstallationState : ToolInstallationState
  data object Failed : TerminalToolInstallationState
  data object NotFound : TerminalToolInstallationState
  data class InstalledOrFound(val info: InstalledToolInfo) : TerminalToolInstallationState

  /**
   * installed is false when an existing tool was found and true when this manager installed it.
   */
  data class InstalledToolInfo(
    val channelId: ChannelId,
    val tool: InstalledTool,
    val installed: Boolean,
  )

  /**
   * Holds the channel id together with its settled state, so the awaiting loop knows which channel
   * each result belongs to.
   */
  private data class ChannelStatus(
    val channelId: ChannelId,
    val channelState: State,
  )
}
