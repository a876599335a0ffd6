/*
 * Implements the tool settings manager for a remote dev environment by forwarding reads and writes
 * to remote services and converting their DTOs into local types. Reads call ToolSettingsService,
 * turn each returned Flow into a StateFlow in publishCoroutineScope, then map keys with
 * DtoMappers.toLocal and values with the private converters. Writes translate the ChannelId with
 * DtoMappers.toRemote and forward the value unchanged, while settings with no remote counterpart
 * throw. Log lookup asks the remote log service first, then falls back to a compatible local tool
 * found through the counterpart manager.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.agentNetworkApi.logs.LogsCollectorService
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolManipulationService
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolSettingsService
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.CompactToolSettingsDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolSettingsDto
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.gateway.ToolCounterpartManager
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.gateway.utils.DtoMappers
import com.jetbrains.toolbox.tools.CompactToolSettings
import com.jetbrains.toolbox.tools.InstallLocation
import com.jetbrains.toolbox.tools.IntelliJOptions
import com.jetbrains.toolbox.tools.LockableValue
import com.jetbrains.toolbox.tools.ToolSettings
import com.jetbrains.toolbox.tools.ToolSettingsManager
import com.jetbrains.toolbox.tools.UpdateOption
import com.jetbrains.toolbox.tools.logs.ToolLogCollector
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.IDEDirectories

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.stateIn

import okio.Path
import okio.Path.Companion.toPath

import org.tinylog.kotlin.Logger

/**
 * Built only through the companion factory, since the constructor is private;
 * publishCoroutineScope owns every StateFlow this class creates.
 */
class RemoteToolSettingsManager private constructor(
  private val environmentId: DevEnvironmentId,
  private val toolSettingsService: ToolSettingsService,
  private val toolManipulationService: ToolManipulationService,
  private val logsCollectorService: LogsCollectorService,
  private val counterpartManager: ToolCounterpartManager,
  private val toolLogCollector: ToolLogCollector,
  private val remoteLogCollector: RemoteDevLogArchiveCollector,
  private val publishCoroutineScope: CoroutineScope,
) : ToolSettingsManager {

  /**
   * Each remote entry is rekeyed by DtoMappers.toLocal; if two remote keys map to the same local
   * channel, mapKeys keeps the later entry.
   */
  suspend fun getAllSettings() = toolSettingsService.getAllSettings()
    .statedInManagerScope()
    .mapState { localSettings ->
      localSettings.mapKeys { (key, _) -> DtoMappers.toLocal(key) }
        .mapValues { (_, value) -> value.toToolSettings() }
    }

  /**
   * Same pipeline as getAllSettings, but values become CompactToolSettings instead of full
   * ToolSettings.
   */
  override suspend fun getCompactSettings() = toolSettingsService.getCompactSettings()
    .statedInManagerScope()
    .mapState { localSettings ->
      localSettings.mapKeys { (key, _) -> DtoMappers.toLocal(key) }
        .mapValues { (_, value) -> value.toCompactSettings() }
    }

  /**
   * A null from the remote side stays null in the mapped state instead of being converted.
   */
  override suspend fun getSettings(channelId: ChannelId) =
    this.toolSettingsService.getSettings(DtoMappers.toRemote(channelId))
      .statedInManagerScope()
      .mapState { toolSettings -> toolSettings?.toToolSettings() }

  /**
   * This suspending stateIn waits for the first emitted value, then keeps collecting in
   * publishCoroutineScope until that scope is cancelled; each call starts a new shared collection.
   */
  private suspend fun <T> Flow<T>.statedInManagerScope() = stateIn(publishCoroutineScope)

  override suspend fun logsExist(channelId: ChannelId): Boolean {
    // The remote tool lookup runs before the remote log check, so getToolInfo is called even when
    // remote logs turn out to exist.
    val clientChannel = clientChannel(channelId)
    // Remote logs win: if the remote service reports logs, the local counterpart is never
    // consulted.
    if (logsCollectorService.logExists(DtoMappers.toRemote(channelId))) {
      return true
    } else if (clientChannel == null) {
      // Reached when the tool is missing remotely or has no compatible local counterpart.
      return false
    }
    return toolLogCollector.canCollect(clientChannel.value)
  }

  override suspend fun getLogs(channelId: ChannelId): Path? {
    if (!logsExist(channelId)) {
      return null
    }

    // logsExist repeats both remote lookups on every call, so a false result here returns null
    // without collecting anything.
    return remoteLogCollector.collectAllLogs(environmentId, channelId, false)
  }

  override suspend fun resetSettings(channelId: ChannelId) {
    // Unsupported operations throw IllegalStateException through error, so callers must not expect
    // a silent no-op.
    methodIsNotSupported()
  }

  override suspend fun setAutoUpdate(channelId: ChannelId, value: Boolean) {
    toolSettingsService.setAutoUpdate(DtoMappers.toRemote(channelId), value)
  }

  override suspend fun setCustomName(channelId: ChannelId, value: String) {
    toolSettingsService.setCustomName(DtoMappers.toRemote(channelId), value)
  }

  override suspend fun setUpdateToOption(channelId: ChannelId, variant: Int) {
    // The variant number is passed through unchanged to selectUpdateToOption.
    toolSettingsService.selectUpdateToOption(DtoMappers.toRemote(channelId), variant)
  }

  override suspend fun setRunAsAdministrator(channelId: ChannelId, value: Boolean) {
    methodIsNotSupported()
  }

  override suspend fun setRunInSplitMode(channelId: ChannelId, value: Boolean) {
    methodIsNotSupported()
  }

  override suspend fun setKeepUsingVersionToggle(channelId: ChannelId, value: Boolean) {
    toolSettingsService.setKeepUsingVersion(DtoMappers.toRemote(channelId), value)
  }

  override suspend fun setShellLauncherName(channelId: ChannelId, value: String) {
    methodIsNotSupported()
  }

  override suspend fun setIntelliJSettings(
    channelId: ChannelId,
    useDefaultVmOptions: Boolean,
    xmx: String,
    ideDirectories: IDEDirectories,
  ) {
    methodIsNotSupported()
  }

  override suspend fun editVmOptions(channelId: ChannelId) {
    methodIsNotSupported()
  }

  // Finds the local tool channel compatible with the tool installed on the remote side.
  private suspend fun clientChannel(channelId: ChannelId): ChannelId? {
    // The returned pair's first and second components become the two arguments of
    // ToolCounterpart.Build.
    val build = toolManipulationService.getToolInfo(DtoMappers.toRemote(channelId))
    if (build == null) {
      Logger.error("Couldn't find the tool with channelId: $channelId on the remote side")
      return null
    }

    return counterpartManager.findTool(ToolCounterpart.compatibleToolCounterpart(
      ToolCounterpart.Build(build.first, build.second))
    )
  }

  /**
   * Returning Nothing lets each unsupported override compile without a return value and tells the
   * compiler the call never returns.
   */
  private fun methodIsNotSupported(): Nothing {
    error("method is not supported")
  }

  /**
   * Arguments are positional, so their order must match the ToolSettings constructor; the two bare
   * nulls fill values the remote DTO does not provide.
   */
  private fun ToolSettingsDto.toToolSettings(): ToolSettings {
    return ToolSettings(
      title,
      LockableValue(
        value = installUpdateAutomatically.value,
        isLocked = installUpdateAutomatically.isLocked
      ),
      customName,
      updateToOptions.map {
        // Every update option is copied field for field, keeping the remote order value.
        UpdateOption(
          order = it.order,
          text = it.text,
          description = it.description,
          warning = it.warning,
          avoidBetterQualities = it.avoidBetterQualities
        )
      },
      selectedUpdateToOption,
      keepUsingVersionToggle,
      keepUsingVersionName,
      InstallLocation(
        fullPath = installLocation.fullPath.toPath(),
        displayPath = installLocation.displayPath
      ),
      null,
      this.intelliJOptions?.let {
        // defaultSettingsLocation is parsed into an okio Path with toPath, and
        // reasonForNoCustomVmOptions is always null for remote tools.
        IntelliJOptions(
          defaultSettingsLocation = it.defaultSettingsLocation.toPath(),
          ideDirectories = it.ideDirectories,
          useDefaultVmOptions = it.useDefaultVmOptions,
          xmx = it.xmx,
          defaultXmx = it.defaultXmx,
          reasonForNoCustomVmOptions = null,
        )
      },
      null
    )
  }

  /**
   * runInSplitMode is null here, consistent with setRunInSplitMode throwing in this class.
   */
  private fun CompactToolSettingsDto.toCompactSettings(): CompactToolSettings {
    return CompactToolSettings(
      customName = customName,
      runInSplitMode = null
    )
  }

  companion object {
    /**
     * Passes every argument straight to the private constructor, with remoteDevLogArchiveCollector
     * becoming remoteLogCollector and notNullPublishCoroutineScope becoming publishCoroutineScope.
     */
    fun safe(
      environmentId: DevEnvironmentId,
      toolSettingsService: ToolSettingsService,
      toolManipulationService: ToolManipulationService,
      logsCollectorService: LogsCollectorService,
      counterpartManager: ToolCounterpartManager,
      toolLogCollector: ToolLogCollector,
      remoteDevLogArchiveCollector: RemoteDevLogArchiveCollector,
      notNullPublishCoroutineScope: CoroutineScope,
    ) = RemoteToolSettingsManager(
      environmentId = environmentId,
      toolSettingsService = toolSettingsService,
      toolManipulationService = toolManipulationService,
      logsCollectorService = logsCollectorService,
      counterpartManager = counterpartManager,
      toolLogCollector = toolLogCollector,
      remoteLogCollector = remoteDevLogArchiveCollector,
      publishCoroutineScope = notNullPublishCoroutineScope,
    )
  }
}
