package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.EuaConfig
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolProcessStateDto
import com.jetbrains.toolbox.common.coroutines.flow.firstNotNull
import com.jetbrains.toolbox.gateway.utils.DtoMappers.toRemote
import com.jetbrains.toolbox.intellij.JavaPreferences
import com.jetbrains.toolbox.settings.ToolFeedSource
import com.jetbrains.toolbox.tbe.test.access.api.Connection
import com.jetbrains.toolbox.tbe.test.access.api.TbeAccessCommandResult
import com.jetbrains.toolbox.tools.WellKnownChannelId
import com.jetbrains.toolbox.tools.model.UpdateFilter
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import org.koin.core.component.KoinComponent
import org.tinylog.kotlin.Logger

class TbeTestCommandExecutor: KoinComponent {

  private suspend fun executeIsRemoteToolRunning(
    connection: Connection,
    ide: String,
  ): TbeAccessCommandResult {

    val rawRemoteEnvironment = getRemoteDevCommandExecutor().findEnvironment(connection)
    val rawInterfaces = rawRemoteEnvironment.rawInterfaces.firstNotNull()
    val remoteChannelId = getRemoteDevCommandExecutor().findRemoteChannelId(rawInterfaces.remoteToolService, ide)
    val channelProcesses =
      rawInterfaces.toolProcessService.getProcessesByChannelId(remoteChannelId.toRemote()).first()
    // Takes the first process on the channel; an empty process list throws here instead of
    // returning Failed.
    val processId = channelProcesses.first()
    val processState = rawInterfaces.toolProcessService.getState(processId).first()
    val isActive = processState is ToolProcessStateDto.ToolActiveDto

    val connectionHandler = getConnectionTracker().tryFindConnection(rawRemoteEnvironment.id, remoteChannelId)
      ?: return TbeAccessCommandResult.Failed("Can't find client connection handler for $remoteChannelId")

    val ideConnection = getDiscoveryService().getIdeConnectionOrNull(connectionHandler.httpContext)
      ?: return TbeAccessCommandResult.Failed("Can't find ide connection for $remoteChannelId")

    val status = getDiscoveryService().ideStatus(ideConnection).first()
    // True only when the tool process is active and the IDE reports a responsive UI thread.
    return TbeAccessCommandResult.Bool(isActive && status.isUiThreadResponsive)
  }

  private suspend fun executeToolboxUpdate(
    feedSource: ToolFeedSource,
    updateFeedPath: String,
    updateFilter: UpdateFilter,
  ): TbeAccessCommandResult {
    try {
      getSettingsManager().updateSettings { currentSettings ->
        currentSettings.copy(
          internal = currentSettings.internal.copy(
            overrideUpdateQuality = true,
            toolUpdateFeedSource = feedSource,
            toolUpdateFeedUrl = if (feedSource == ToolFeedSource.URL) updateFeedPath else null,
            toolUpdateFeedFile = if (feedSource == ToolFeedSource.FILE) updateFeedPath else null,
          ),
          update = currentSettings.update.copy(
            updateFilter = updateFilter,
          ),
        ).also {
          Logger.info("Updated toolbox settings: $it")
        }
      }
    }
    catch (e: Exception) {
      Logger.error(e)
      return TbeAccessCommandResult.Failed("Cannot update toolbox update settings: feed $feedSource ; feed path $updateFeedPath; update filter $updateFilter")
    }

    // Runs after the settings change so the check reads from the new feed and filter.
    executeCheckForUpdates()

    // Wait up to 11 seconds for the update check to report a new Toolbox version
    for (i in 0..10) {
      delay(1000)
      // Stops polling as soon as an update appears, so the wait is often shorter than 11 seconds.
      if (hasToolboxAvailableVersionToUpdate()) {
        break
      }
    }
    // Checks again because the loop can end without ever finding an update.
    if (!hasToolboxAvailableVersionToUpdate()) {
      return TbeAccessCommandResult.Failed("No updates available from feed path ${updateFeedPath} for $updateFilter. Current Toolbox info ${executeGetToolboxInfo()}")
    }

    Logger.info("Invoking Toolbox update")
    getToolManager().update(WellKnownChannelId.toolbox)
    return TbeAccessCommandResult.Ok
  }

  private fun executeGetToolboxInfo(): TbeAccessCommandResult.ToolVersion {
    val toolboxFlow = getToolManager().channelState[WellKnownChannelId.toolbox]
    // Throws NullPointerException if the toolbox channel has no state or no tool.
    val toolInfo = toolboxFlow?.value?.tool!!

    return TbeAccessCommandResult.ToolVersion(
      toolInfo.toolName,
      toolInfo.versionName,
      toolInfo.buildNumber,
      toolInfo.ordinalBuildNumber,
      null
    )
  }

  private fun executeGetUserPreferences(userPrefsPath: String, key: String): TbeAccessCommandResult {
    val value = JavaPreferences.read(userPrefsPath, key).toString()
    return TbeAccessCommandResult.ListOfStrings(listOf(value))
  }

  private fun executeGetUserAgreementConfig(): TbeAccessCommandResult {
    // Resolved from the Koin root scope, not from a component scope.
    return TbeAccessCommandResult.EuaConfigData(this.getKoin().scopeRegistry.rootScope.get<EuaConfig>())
  }

  private suspend fun executeEnableStatistics(enable: Boolean): TbeAccessCommandResult {
    try {
      getSettingsManager().updateSettings { currentSettings ->
        currentSettings.copy(statistics = currentSettings.statistics.copy(reportingEnabled = enable))
      }
    }
    catch (e: Exception) {
      Logger.error(e)
      return TbeAccessCommandResult.Failed("Cannot update toolbox settings for setting statistics reporting to$enable")
    }
    return TbeAccessCommandResult.Ok
  }

  private fun getDownloadCacheSize(): TbeAccessCommandResult {
    return TbeAccessCommandResult.LongValue(
      getDiskUsageManager().state.value.downloadCache?.size?.kibibytes
    )
  }

  private suspend fun cleanUpDownloadCache(force: Boolean): TbeAccessCommandResult {
    getDiskUsageManager().cleanUpDownloadCache(force = force)
    // Returns the size after cleanup so the caller sees its effect.
    return getDownloadCacheSize()
  }

  private fun hasToolboxAvailableVersionToUpdate(): Boolean {
    val channelState = getToolManager().channelState[WellKnownChannelId.toolbox]
    val changeOptions = channelState?.value?.changeOptions
    // A missing channel or missing change options gives false.
    return changeOptions?.update != null
  }
}
