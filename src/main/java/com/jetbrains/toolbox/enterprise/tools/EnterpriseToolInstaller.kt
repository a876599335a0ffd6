/*
 * Installs enterprise-configured tools in the background and records which ones succeeded. Tools
 * are skipped if their appType is in the cached list or matches a tool the tool manager already
 * models. The rest are resolved to a build from the available-tool feed, one install is started
 * per build, and every install channel is awaited until it settles. Only tools whose channel ends
 * Idle are added to the cached list, so failed tools are attempted again on a later call.
 */
package com.jetbrains.toolbox.enterprise.tools

import com.jetbrains.toolbox.logPrefixContext
import com.jetbrains.toolbox.enterprise.rest.AutoInstalledToolV2
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class EnterpriseToolInstaller(
  private val toolManager: ToolManager,
  private val availableToolProvider: AvailableToolProvider,
  enterpriseAutoInstalledToolsCache: EnterpriseAutoInstalledToolsCache,
  private val coroutineScope: CoroutineScope,
) {

  private val state = enterpriseAutoInstalledToolsCache.cache

  /**
   * Installs all missing [tools] configured by the Toolbox Enterprise by delegating this action to the [toolManager].
   *
   * The tools that were installed by TBE are recorded in the auto-installed tools cache to identify them in further runs.
   */
  fun installAutoInstalledTools(tools: List<AutoInstalledToolV2>) {
    coroutineScope.launch(logPrefixContext("install auto installed tools")) {
      val availableTools = availableToolProvider.state.value.tools
      val alreadyInstalledTools = state.value
      // Cached appTypes and the manager's toolIds go into one list, and a tool matching either one
      // is skipped below.
      val installedToolsIds = alreadyInstalledTools.map { it.appType } + toolManager.model.value.values.map { it.tool.toolId }

      val toolBuilds = tools.filterNot { it.appType in installedToolsIds }.mapNotNull { tool ->
        val toolDescriptor = availableTools[tool.appType] ?: return@mapNotNull null
        val builds = toolDescriptor.versions
          .flatMap { v -> v.builds.map { b -> v.version to b } }
        // Matching uses the build id alone across all versions, so if ids repeat the first match
        // wins.
        val (version, build) = builds.firstOrNull { (_, b) ->
          b.id == tool.build
        } ?: run {
            Logger.warn("No version of [${tool.appType}, ${tool.build}] was found among available versions obtained from the feed. Skipping the installation.")
            return@mapNotNull null
          }
        ToolBuild(toolDescriptor.tool, version, build)
      }
      if (toolBuilds.isEmpty()) {
        Logger.info("There are no tools for installation among $tools. Installed tools ids=$installedToolsIds")
        return@launch
      }

      val toolChannelIds = toolBuilds.map { toolManager.install(it) }
      // wait until each installation channel reaches an idle or terminal state
      val channelStates = toolChannelIds.mapNotNull { id ->
        toolManager.state[id]?.let {
          // Channels with no state entry are left out, so their tools never count as installed.
          async { it.first { s -> s is ChannelState.Idle || s is ChannelState.Terminal } }
        }
      }.awaitAll()

      // only successfully installed tools are considered installed
      val successfullyInstalledToolsIds = channelStates.mapNotNull {
        (it as? ChannelState.Idle)?.tool?.toolId
      }.toSet()
      // Filtering the input list keeps the original AutoInstalledToolV2 entries, matched by
      // appType against the Idle channels' toolIds.
      val successfullyInstalledTools = tools.filter { it.appType in successfullyInstalledToolsIds }
      Logger.info("The following TBE auto installed tools were installed $successfullyInstalledTools")
      if (successfullyInstalledTools.isEmpty()) return@launch

      // The new tools are appended to the snapshot read at the start, and nothing is written when
      // no install succeeded.
      state.emit(alreadyInstalledTools + successfullyInstalledTools)
    }
  }

}
