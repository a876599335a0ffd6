/*
 * Implements the agent's tool services: available and installed tools, their settings, processes
 * and launches, build queries, and the data and progress that tool DTOs refer to. Tool DTOs do not
 * carry images, long texts or progress objects. AgentDataStore and AgentProgressStore keep those
 * under ids that the DTOs hold, and NetworkDataServiceImpl and NetworkProgressStateServiceImpl let
 * the client resolve the ids later. Mapping a tool to a DTO therefore registers its texts and
 * progress as a side effect, so the DTO must be produced before its ids can be resolved.
 * ToolProcessServiceImpl keeps its own id map of processes in the same way.
 */
package com.jetbrains.toolbox.rpc.server

import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.agentNetworkApi.tools.BackendLaunchResultDto
import com.jetbrains.toolbox.agentNetworkApi.tools.FleetLaunchResult
import com.jetbrains.toolbox.agentNetworkApi.tools.IntellijToolBuildQueryService
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolAndProjectInfo
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolLauncherService
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.UnattendedHostStatusDto
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.withTimeoutOrNull
import com.jetbrains.toolbox.agentNetworkApi.tools.PluginApiToolPathProviderService
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.IntellijToolBuildDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolSearchRuleDto
import com.jetbrains.toolbox.tools.BuildNumberRule
import com.jetbrains.toolbox.tools.IntellijToolBuildQuery
import com.jetbrains.toolbox.tools.ProductCodeRule
import com.jetbrains.toolbox.tools.ToolSearchRule
import com.jetbrains.toolbox.tools.UniversalIntellijToolBuildDescriptor
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import com.jetbrains.toolbox.tools.provider.LocalToolPathManager
import okio.Path.Companion.toPath
import com.jetbrains.toolbox.agentNetworkApi.data.ImageDataDto
import com.jetbrains.toolbox.agentNetworkApi.data.NetworkDataService
import com.jetbrains.toolbox.agentNetworkApi.data.dto.DataIdDto
import com.jetbrains.toolbox.agentNetworkApi.progress.NetworkProgressStateService
import com.jetbrains.toolbox.agentNetworkApi.progress.dto.NetworkProgressId
import com.jetbrains.toolbox.agentNetworkApi.progress.dto.NetworkProgressState
import com.jetbrains.toolbox.agentNetworkApi.progress.dto.ProgressTypeDto
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolManipulationService
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolProcessService
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolSettingsService
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.AvailableToolBuildDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.AvailableToolDescriptionDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.AvailableToolsListDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ChangeOptionsDescriptionDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ChildToolDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.CompactToolSettingsDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.EnterpriseDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.FreshnessPeriodDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.PreInstallCheckResultDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolDescriptionDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolDescriptionDto.StateDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolProcessIdDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolProcessStateDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolRemoteDevStatusDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolSettingsDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.UninstallResultDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.WhatsNewDto
import com.jetbrains.toolbox.common.Progress
import com.jetbrains.toolbox.common.extensions.toHex
import com.jetbrains.toolbox.common.security.sha256
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.gateway.utils.DtoMappers
import com.jetbrains.toolbox.gateway.utils.DtoMappers.toDto
import com.jetbrains.toolbox.gateway.utils.DtoMappers.toLocal
import com.jetbrains.toolbox.gateway.utils.DtoMappers.toPreInstallCheckResultDto
import com.jetbrains.toolbox.gateway.utils.DtoMappers.toRemote
import com.jetbrains.toolbox.i18n.dto.toDto
import com.jetbrains.toolbox.platform.image.ImageId
import com.jetbrains.toolbox.tools.ToolSettings
import com.jetbrains.toolbox.tools.ToolSettingsManager
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.tools.model.ToolDescription.Companion.State
import com.jetbrains.toolbox.tools.model.ToolProcess
import com.jetbrains.toolbox.tools.model.ToolProcessState
import com.jetbrains.toolbox.tools.model.ToolRemoteDevStatus
import com.jetbrains.toolbox.tools.ToolProcessManager
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest

/**
 * The agent's side of the data that DTOs send by reference: texts are kept here under their
 * digest, images are the agent's own image cache entries.
 */
class AgentDataStore(private val imageManager: ImageManager) : DtoMappers.TextMapper {
  /**
   * Texts keyed by the hex SHA-256 of their bytes.
   */
  private val texts = ConcurrentHashMap<String, String>()

  /**
   * The same text always gets the same id, so adding it twice stores a single entry.
   */
  override fun add(html: String): DataIdDto.TextIdDto =
    DataIdDto.TextIdDto(html.toByteArray().sha256().toHex().also { texts[it] = html })

  fun text(id: String): String? = texts[id]

  /**
   * Images are not copied here: the id is the image cache entry's own id, which imageData resolves
   * again.
   */
  fun image(id: ImageId?): DataIdDto.ImageIdDto? = id?.let { DataIdDto.ImageIdDto(it.id) }

  /**
   * Returns null when the image cache no longer resolves the id.
   */
  fun imageData(id: String): ImageDataDto? = imageManager.resolve(ImageId(id))?.let { ImageDataDto(it.bytes, it.type, it.allowTint) }
}

/**
 * The agent's long tasks (an install's download, ...) under the ids that tool states send.
 */
class AgentProgressStore {
  private val progresses = ConcurrentHashMap<NetworkProgressId, Progress>()

  /**
   * The id is the identity hash of the Progress object, so adding the same object again gives the
   * same id and replaces the entry with itself.
   */
  fun add(progress: Progress): NetworkProgressId =
    NetworkProgressId(System.identityHashCode(progress).toString()).also { progresses[it] = progress }

  operator fun get(id: NetworkProgressId): Progress? = progresses[id]
}

class NetworkDataServiceImpl(private val data: AgentDataStore, val coroutineContext: CoroutineContext) : NetworkDataService {
  /**
   * Both lookups return null for an id the data store does not hold.
   */
  override suspend fun getImageById(id: String): ImageDataDto? = data.imageData(id)
  override suspend fun getText(id: String): String? = data.text(id)
}

class NetworkProgressStateServiceImpl(private val progresses: AgentProgressStore, val coroutineContext: CoroutineContext) : NetworkProgressStateService {
  /**
   * Maps each state change of the progress to a DTO. An unknown id gives an empty flow that
   * completes at once.
   */
  override fun getProgressState(id: NetworkProgressId): Flow<NetworkProgressState> =
    progresses[id]?.state?.map { state ->
      NetworkProgressState(
        state.title.toDto(),
        ProgressTypeDto.valueOf(state.type.name),
        state.totalSteps,
        state.isCancelable,
        state.isCanceled,
        state.error?.toDto(),
        state.isFinished,
      )
    } ?: flow { }

  override suspend fun cancel(id: NetworkProgressId) {
    // Cancelling an unknown id does nothing.
    progresses[id]?.cancel(com.jetbrains.toolbox.i18n.notr("Cancelled by the client"))
  }
}

/**
 * The agent's tools, through its own tool state manager, as the client's remote tool state
 * manager reads them back.
 */
class ToolManipulationServiceImpl(
  private val tools: ToolStateManager,
  private val availableTools: AvailableToolProvider,
  private val data: AgentDataStore,
  private val progresses: AgentProgressStore,
  val coroutineContext: CoroutineContext,
) : ToolManipulationService {
  private val autoUpdated = MutableSharedFlow<AvailableToolBuildDto>()

  override fun getAvailableToolsList(): Flow<AvailableToolsListDto> = flow {
    // Each tool's description, and its HTML description when present, is registered in the data
    // store and sent as an id; the icon is sent as its image id. The list's second field is the
    // first tool's id only when list.fromTbe is set, and null otherwise.
    emitAll(tools.getAvailableToolsList().map { list ->
      AvailableToolsListDto(list.tools.map {
        AvailableToolsListDto.Tool(
          it.id, it.name, data.image(it.icon), it.vendor, data.add(it.description), it.htmlDescription?.let(data::add),
          it.launched, it.languages, it.latestStableBuild, it.latestStableVersionName, it.freshnessPeriod, it.salesCode,
        )
      }, if (list.fromTbe) list.tools.firstOrNull()?.id else null)
    })
  }

  override fun getAvailableTool(toolId: String): Flow<AvailableToolDescriptionDto?> = flow {
    // The tool DTO is built with the data store, so its texts and images are sent as ids the
    // client resolves later.
    emitAll(tools.getAvailableTool(ApplicationType(toolId)).map { it?.toDto(data) })
  }

  override fun getAvailableToolBuild(toolId: String, versionName: String, buildNumber: String): Flow<AvailableToolBuildDto?> = flow {
    // The string arguments are wrapped into ApplicationType and BuildNumber before the lookup.
    emitAll(tools.getAvailableToolBuild(ApplicationType(toolId), versionName, BuildNumber(buildNumber)).map { it?.toDto(data) })
  }

  override fun getAvailableVersions(toolId: String) = flow { emitAll(tools.getAvailableVersions(ApplicationType(toolId))) }

  /**
   * Reads the current value of the versions flow without following it.
   */
  override suspend fun getLatestAvailableVersions(toolId: ApplicationType) = tools.getAvailableVersions(toolId).value

  override fun getInstalledTool(channelId: RemoteChannelId): Flow<ToolDescriptionDto?> = flow {
    // The remote channel id is converted to the local one on the way in; a tool that is not
    // installed maps to null.
    emitAll(tools.getInstalledTool(channelId.toLocal()).map { it?.toDto() })
  }

  override fun findInstalledTool(toolId: String, versionName: String, buildNumber: String): Flow<Pair<RemoteChannelId, ToolDescriptionDto>?> = flow {
    // Remote channel ids are converted back from the local ones for each result.
    emitAll(tools.getInstalledTool(ApplicationType(toolId), versionName, BuildNumber(buildNumber)).map { it?.let { (id, tool) -> id.toRemote() to tool.toDto() } })
  }

  override fun getOrderedInstalledTools(toolId: String?): Flow<List<Pair<RemoteChannelId, ToolDescriptionDto>>> = flow {
    // A null tool id asks for all installed tools, not one type.
    emitAll(tools.getOrderedTools(toolId?.let(::ApplicationType)).map { list -> list.map { (id, tool) -> id.toRemote() to tool.toDto() } })
  }

  /**
   * Takes the first value of the same flow as a snapshot.
   */
  override suspend fun getLatestOrderedInstalledTools() = getOrderedInstalledTools(null).first()

  override fun getInstalledToolsNumber(): Flow<Int?> = flow { emitAll(tools.getOrderedTools().map { it.size }) }

  override fun getWhatsNew(channelId: RemoteChannelId): Flow<WhatsNewDto?> = flow {
    // The what's-new DTO registers its texts in the data store, like the tool DTOs.
    emitAll(tools.getWhatsNew(channelId.toLocal()).map { it?.toDto(data) })
  }

  override fun toolFreshness(): Flow<Map<ApplicationType, FreshnessPeriodDto>> = flow {
    // Tools without a freshness period are left out of the map.
    emitAll(tools.getAvailableToolsList().map { list -> list.tools.mapNotNull { tool -> tool.freshnessPeriod?.let { tool.id to it.toDto() } }.toMap() })
  }

  override fun autoUpdates(): Flow<AvailableToolBuildDto> = autoUpdated

  /**
   * Reads only the current installed state; null when the channel has no tool.
   */
  override suspend fun getToolInfo(channelId: RemoteChannelId): Pair<ApplicationType, BuildNumber>? =
    tools.getInstalledTool(channelId.toLocal()).value?.let { it.toolId to it.buildNumber }

  // A freshly started agent may not have read its feed yet (the bundled feed lists no tools): the
  // lookup waits for a feed that lists tools, as long as a client waits for an agent's available versions.
  override suspend fun resolveToolId(productCode: String): ApplicationType? =
    withTimeoutOrNull(30.seconds) { availableTools.state.first { it.tools.isNotEmpty() } }
      ?.tools?.entries?.firstOrNull { it.value.tool.intelliJProperties?.productCode?.value == productCode }?.key

  override suspend fun revealed(toolId: String) = tools.revealed(ApplicationType(toolId))
  override suspend fun explored(toolId: String) = tools.explored(ApplicationType(toolId))

  override suspend fun canInstall(toolId: String, versionName: String, buildNumber: String): PreInstallCheckResultDto =
    tools.canInstall(ApplicationType(toolId), versionName, BuildNumber(buildNumber)).toPreInstallCheckResultDto()

  /**
   * The string arguments are wrapped before being forwarded; the result is the manager's own.
   */
  override suspend fun install(toolId: String, versionName: String, buildNumber: String, isUnmanaged: Boolean) =
    tools.install(ApplicationType(toolId), versionName, BuildNumber(buildNumber), isUnmanaged)

  override suspend fun canUpdate(channelId: RemoteChannelId) = tools.canUpdate(channelId.toLocal()).toPreInstallCheckResultDto()
  override suspend fun update(channelId: RemoteChannelId) = tools.update(channelId.toLocal())
  override suspend fun updateAll() = tools.updateAll()
  override suspend fun canUninstall(channelId: RemoteChannelId): UninstallResultDto = tools.canUninstall(channelId.toLocal()).toDto()
  override suspend fun uninstall(channelId: RemoteChannelId) = tools.uninstall(channelId.toLocal())
  /**
   * Cancels whichever of an install or an update is running on the channel.
   */
  override suspend fun cancel(channelId: RemoteChannelId) = tools.cancelInstallOrUpdate(channelId.toLocal())
  override suspend fun skipUpdate(channelId: RemoteChannelId, buildNumber: String) = tools.skipUpdate(channelId.toLocal(), BuildNumber(buildNumber))
  override suspend fun canUpdateToSkipped(channelId: RemoteChannelId) = tools.canUpdateToSkipped(channelId.toLocal()).toPreInstallCheckResultDto()
  override suspend fun updateToSkipped(channelId: RemoteChannelId) = tools.updateToSkipped(channelId.toLocal())
  override suspend fun canDowngrade(channelId: RemoteChannelId) = tools.canDowngrade(channelId.toLocal()).toPreInstallCheckResultDto()
  override suspend fun downgrade(channelId: RemoteChannelId) = tools.downgrade(channelId.toLocal())

  /**
   * Mapping registers the change options' texts and images in the data store, and an updating
   * state's progress in the progress store, so the client can fetch them by id later.
   */
  private fun ToolDescription.toDto() = ToolDescriptionDto(
    toolId, toolName, versionName, buildNumber, state.toDto(), executable?.toString(), arguments,
    ChangeOptionsDescriptionDto(
      changeOptions.update?.toDto(data), changeOptions.skippedUpdate?.toDto(data), changeOptions.downgrade?.toDto(data),
      DtoMappers.run { changeOptions.status.toChangeOptionsStatusDto() }, changeOptions.failedUpdate,
    ),
    data.image(icon),
    enterprise?.let { EnterpriseDto(it.notification?.let { n -> EnterpriseDto.Notification(n.isExpired, n.deadline, n.description) }) },
    reSharper?.let { true },
    childTools?.map { ChildToolDto(it.title, data.image(it.icon), it.executable.toString(), it.arguments) },
    whatsNewAvailable, otherVersionsAreAvailable, additionalLinks, releaseDate, salesCode, vendor, isUnmanaged,
  )

  /**
   * Only Updating carries a progress id, and only when it has progress. The same Progress object
   * gets the same id each time the state is mapped.
   */
  private fun State.toDto(): StateDto = when (this) {
    is State.Idle -> StateDto.Idle(title.toDto(), isInstalled, isCancelable)
    is State.Refreshing -> StateDto.Refreshing(title.toDto(), isInstalled, isCancelable)
    is State.UpdatePending -> StateDto.UpdatePending(title.toDto(), isInstalled, isCancelable, reason.toDto())
    is State.Updating -> StateDto.Updating(title.toDto(), isInstalled, isCancelable, isLaunchable, configurator?.value?.toDto(), progressState?.let(progresses::add))
    is State.ConfigurationPending -> StateDto.ConfigurationPending(title.toDto(), isInstalled, isCancelable)
    is State.Uninstalling -> StateDto.Uninstalling(title.toDto(), isInstalled, isCancelable)
    is State.Terminal -> StateDto.Terminal(title.toDto(), isInstalled, isCancelable, reason?.toDto())
  }

  /**
   * Each result maps one to one. For UninstallerProcessFailure the DTO carries the result's
   * toString text.
   */
  private fun UninstallResult.toDto(): UninstallResultDto = when (this) {
    is UninstallResult.Blocked -> UninstallResultDto.Blocked(by)
    is UninstallResult.Running -> UninstallResultDto.Running(pid.value)
    is UninstallResult.UninstallerProcessFailure -> UninstallResultDto.UninstallerProcessFailure(toString())
    is UninstallResult.UnknownFailure -> UninstallResultDto.UnknownFailure(reason)
    UninstallResult.DirectoryIsNotWritable -> UninstallResultDto.DirectoryIsNotWritable
    UninstallResult.NotSupported -> UninstallResultDto.NotSupported
    UninstallResult.Success -> UninstallResultDto.Success
    UninstallResult.UninstallerStarted -> UninstallResultDto.UninstallerStarted
    UninstallResult.UninstallerUnavailable -> UninstallResultDto.UninstallerUnavailable
  }
}

/**
 * The settings of the agent's installed tools, through its own tool settings manager.
 */
class ToolSettingsServiceImpl(
  private val tools: ToolStateManager,
  private val settings: ToolSettingsManager,
  val coroutineContext: CoroutineContext,
) : ToolSettingsService {
  override fun getAllSettings(): Flow<Map<RemoteChannelId, ToolSettingsDto>> = flow {
    // mapLatest cancels the settings lookup of an older tool list when a newer one arrives, so
    // only the newest list is sent. Tools without settings are left out of the map.
    emitAll(tools.getOrderedTools().mapLatest { list ->
      list.mapNotNull { (id, tool) -> settings.getSettings(id).value?.let { id.toRemote() to it.toDto(tool) } }.toMap()
    })
  }

  override fun getCompactSettings(): Flow<Map<RemoteChannelId, CompactToolSettingsDto>> = flow {
    // Only the custom name of each tool is sent in the compact form.
    emitAll(settings.getCompactSettings().map { all -> all.entries.associate { (id, it) -> id.toRemote() to CompactToolSettingsDto(it.customName) } })
  }

  override fun getSettings(channelId: RemoteChannelId): Flow<ToolSettingsDto?> = flow {
    // The tool's flow is fetched once, and its current value is read on each settings change. The
    // display name therefore follows the tool, but a tool change alone does not re-emit.
    val tool = tools.getInstalledTool(channelId.toLocal())
    emitAll(settings.getSettings(channelId.toLocal()).map { it?.toDto(tool.value) })
  }

  override suspend fun setAutoUpdate(channelId: RemoteChannelId, value: Boolean) = settings.setAutoUpdate(channelId.toLocal(), value)
  override suspend fun setCustomName(channelId: RemoteChannelId, value: String) = settings.setCustomName(channelId.toLocal(), value)
  override suspend fun selectUpdateToOption(channelId: RemoteChannelId, variant: Int) = settings.setUpdateToOption(channelId.toLocal(), variant)
  override suspend fun setKeepUsingVersion(channelId: RemoteChannelId, value: Boolean) = settings.setKeepUsingVersionToggle(channelId.toLocal(), value)

  /**
   * The display name is the tool's name with version. Without a tool it is the custom name, and
   * without that an empty string. The auto-update value keeps its locked flag.
   */
  private fun ToolSettings.toDto(tool: ToolDescription?) = ToolSettingsDto(
    tool?.toolNameWithVersion(this) ?: customName.orEmpty(),
    com.jetbrains.toolbox.agentNetworkApi.settings.dto.LockableValueDto(installUpdateAutomatically.value, installUpdateAutomatically.isLocked),
    customName,
    updateToOptions.map { ToolSettingsDto.UpdateOptionDto(it.order, it.text, it.description, it.warning, it.avoidBetterQualities) },
    selectedUpdateToOption, keepUsingVersionToggle, keepUsingVersionName,
    ToolSettingsDto.InstallLocationDto(installLocation.fullPath.toString(), installLocation.displayPath),
    intelliJOptions?.let {
      ToolSettingsDto.IntelliJOptionsDto(it.defaultSettingsLocation.toString(), it.ideDirectories, it.useDefaultVmOptions, it.xmx, it.defaultXmx)
    },
  )
}

/**
 * The agent's tool processes, under ids that last while the agent runs.
 */
class ToolProcessServiceImpl(private val processManager: ToolProcessManager, val coroutineContext: CoroutineContext) : ToolProcessService {
  /**
   * Every process listed through processes or getProcessesByChannelId is recorded here under its
   * id. getState and shutdown find only processes recorded this way.
   */
  private val known = ConcurrentHashMap<ToolProcessIdDto, ToolProcess>()

  /**
   * The id is the process object's identity hash, so the same object gets the same id in each
   * re-emitted set.
   */
  private fun idOf(process: ToolProcess) = ToolProcessIdDto(System.identityHashCode(process).toString()).also { known[it] = process }

  override fun processes(): Flow<Set<ToolProcessIdDto>> = flow {
    emitAll(processManager.getProcesses().map { all -> all.map(::idOf).toSet() })
  }

  override fun getProcessesByChannelId(channelId: RemoteChannelId): Flow<Set<ToolProcessIdDto>> = flow {
    emitAll(processManager.getProcessesForChannel(channelId.toLocal()).map { all -> all.map(::idOf).toSet() })
  }

  override fun getState(id: ToolProcessIdDto): Flow<ToolProcessStateDto> = flow {
    // An id that was never listed reads as a single TerminatedDto, and the flow ends.
    val process = known[id] ?: return@flow emit(ToolProcessStateDto.TerminatedDto)
    emitAll(process.getState().map { it.toDto() })
  }

  override suspend fun shutdown(id: ToolProcessIdDto, forced: Boolean) {
    // Shutting down an unknown id does nothing.
    known[id]?.shutdown(forced)
  }

  /**
   * States not named here map to NoProcessDto.
   */
  private fun ToolProcessState.toDto(): ToolProcessStateDto = when (this) {
    is ToolProcessState.ProcExists -> ToolProcessStateDto.ProcExistsDto(pid, channelId?.toRemote(), remoteDevStatus?.toDto())
    is ToolProcessState.ToolActive -> ToolProcessStateDto.ToolActiveDto(pid, channelId?.toRemote(), projects.map { it.toString() }, remoteDevStatus?.toDto())
    is ToolProcessState.ToolError -> ToolProcessStateDto.ToolErrorDto(pid, channelId?.toRemote(), projects.map { it.toString() }, remoteDevStatus?.toDto())
    is ToolProcessState.Exiting -> ToolProcessStateDto.ExitingDto(pid, forced, channelId?.toRemote())
    ToolProcessState.Terminated -> ToolProcessStateDto.TerminatedDto
    else -> ToolProcessStateDto.NoProcessDto
  }

  /**
   * Only an IntelliJ status is sent; any other kind maps to null.
   */
  private fun ToolRemoteDevStatus.toDto(): ToolRemoteDevStatusDto? = (this as? ToolRemoteDevStatus.IntelliJ)?.let {
    ToolRemoteDevStatusDto.IntelliJRemoteDevStatusDto(
      it.pid, it.joinLink, it.isControllerConnected, it.secondsSinceLastControllerActivity, it.backgroundTasksRunning,
      it.applicationType.value, it.buildNumber.toString(),
    )
  }
}

/**
 * The agent's IDE builds that match search rules, through its own build query.
 */
class IntellijToolBuildQueryServiceImpl(private val query: IntellijToolBuildQuery, val coroutineContext: CoroutineContext) : IntellijToolBuildQueryService {
  override suspend fun findInstalledTools(rules: Set<ToolSearchRuleDto>) = query.findInstalledTools(rules.toRules()).map { it.toDto() }
  override suspend fun findAvailableTools(rules: Set<ToolSearchRuleDto>) = query.findAvailableTools(rules.toRules()).map { it.toDto() }
  /**
   * The latest installed build is picked here as the highest build number among all matches; null
   * when none match.
   */
  override suspend fun findLatestInstalledTool(rules: Set<ToolSearchRuleDto>) = query.findInstalledTools(rules.toRules()).maxByOrNull { it.buildNumber }?.toDto()
  override suspend fun findLatestAvailableTool(rules: Set<ToolSearchRuleDto>) = query.findLatestAvailableTool(rules.toRules())?.toDto()

  /**
   * Rules are collected into a set, so DTO rules that map to equal rules count once.
   */
  private fun Set<ToolSearchRuleDto>.toRules(): Set<ToolSearchRule> = mapTo(mutableSetOf()) {
    when (it) {
      is ToolSearchRuleDto.ProductCode -> ProductCodeRule(it.pattern)
      is ToolSearchRuleDto.BuildNumberComponent -> BuildNumberRule(it.pattern, it.componentIndex)
    }
  }

  private fun UniversalIntellijToolBuildDescriptor.toDto() = IntellijToolBuildDto(type, productCode, versionName, buildNumber)
}

/**
 * Adds the paths where a plugin's environment keeps tools to the agent's scan, and rescans.
 */
class PluginApiToolPathProviderServiceImpl(
  private val paths: LocalToolPathManager,
  private val refresher: ApplicationsRefresher,
  val coroutineContext: CoroutineContext,
) : PluginApiToolPathProviderService {
  override suspend fun registerPathsToScan(paths: List<String>) {
    paths.forEach { this.paths.addPathToScan(it.toPath(), 0) }
    // One refresh is scheduled after all paths are added, even when the list is empty.
    refresher.scheduleApplicationsListRefresh(ModelUpdateReason.SCHEDULED_UPDATE)
  }
}

/**
 * Starts the agent's tools through its process manager; an IDE backend's launch returns once the
 * IDE reports its remote development status (its join link).
 */
class ToolLauncherServiceImpl(
  private val processManager: ToolProcessManager,
  private val tools: ToolStateManager,
  val coroutineContext: CoroutineContext,
) : ToolLauncherService {
  override suspend fun launchTool(info: ToolAndProjectInfo): BackendLaunchResultDto {
    // Fails at once when the channel has no installed tool.
    val tool = tools.getInstalledTool(info.channelId.toLocal()).value
      ?: return BackendLaunchResultDto.Failure("No tool is installed on channel ${info.channelId}")
    // A backend that already runs on the channel is opened again; another one is started only for a project.
    val running = processManager.getProcessesForChannel(info.channelId.toLocal()).value.firstNotNullOfOrNull {
      (it.getState().value as? ToolProcessState.RunningProcess)?.remoteDevStatus as? ToolRemoteDevStatus.IntelliJ
    }?.takeIf { info.projectPath == null }
    // A running backend's status is reused only when no project path is given. Otherwise the tool
    // is launched and its state flow is watched until it first reports an IntelliJ remote
    // development status, for at most three minutes. A timeout returns Failure naming the tool.
    val status = running ?: withTimeoutOrNull(BACKEND_START_TIMEOUT) {
      processManager.launchTool(info.channelId.toLocal(), tool.toolId.value, info.projectPath, info.arguments).getState()
        .mapNotNull { (it as? ToolProcessState.RunningProcess)?.remoteDevStatus as? ToolRemoteDevStatus.IntelliJ }.first()
    } ?: return BackendLaunchResultDto.Failure("${tool.toolName} reported no remote development status")
    // The Java version sent is that of the agent's own JVM. The executable path is empty when the
    // tool has none.
    return BackendLaunchResultDto.Success(
      UnattendedHostStatusDto(
        status.pid, status.buildNumber.toString(), System.getProperty("java.version"), true, false, false,
        tool.executable?.toString().orEmpty(), status.joinLink, null, null,
      )
    )
  }

  /**
   * Always returns Failure; this agent launches no Fleet workspace.
   */
  override suspend fun launchFleet(info: ToolAndProjectInfo): FleetLaunchResult =
    FleetLaunchResult.Failure("This agent starts no Fleet workspaces")

  private companion object {
    val BACKEND_START_TIMEOUT = 3.minutes
  }
}
