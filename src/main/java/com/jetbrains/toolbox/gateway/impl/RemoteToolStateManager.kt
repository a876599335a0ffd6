/*
 * Exposes tool state to the rest of the app by forwarding every query and action to a remote tool
 * manipulation service and turning its DTOs into local models. Query methods convert the service's
 * flows into StateFlows shared in publishCoroutineScope; before mapping, they resolve each
 * payload's data ids through the remote data manager in one getAll call. The installed-tool
 * queries also combine the remote state with the counterpart manager's model, so a tool's
 * description reflects its local counterpart. Install, update, update-to-skipped, downgrade and
 * cancel also notify the counterpart manager, and auto-updates reported by the service reach it
 * through a collector started at construction. Remote update progress objects are cached by
 * progress id until the remote side reports them finished.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.agentNetworkApi.progress.NetworkProgressStateService
import com.jetbrains.toolbox.agentNetworkApi.progress.dto.NetworkProgressId
import com.jetbrains.toolbox.agentNetworkApi.progress.dto.NetworkProgressState
import com.jetbrains.toolbox.agentNetworkApi.progress.dto.ProgressTypeDto
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolManipulationService
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.AvailableToolBuildDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.AvailableToolsListDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ChangeOptionsDescriptionDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ChildToolDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.EnterpriseDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolDescriptionDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.UninstallResultDto
import com.jetbrains.toolbox.common.Progress
import com.jetbrains.toolbox.common.ProgressState
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.WhatsNew
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.gateway.ToolCounterpartManager
import com.jetbrains.toolbox.gateway.error.ToolError
import com.jetbrains.toolbox.gateway.utils.DtoMappers.toAvailableToolBuild
import com.jetbrains.toolbox.gateway.utils.DtoMappers.toAvailableToolDescription
import com.jetbrains.toolbox.gateway.utils.DtoMappers.toChangeOptionsStatus
import com.jetbrains.toolbox.gateway.utils.DtoMappers.toFreshnessPeriod
import com.jetbrains.toolbox.gateway.utils.DtoMappers.toLocal
import com.jetbrains.toolbox.gateway.utils.DtoMappers.toPreInstallCheckResult
import com.jetbrains.toolbox.gateway.utils.DtoMappers.toRemote
import com.jetbrains.toolbox.gateway.utils.DtoMappers.toWhatsNew
import com.jetbrains.toolbox.gateway.utils.RemoteDataManager
import com.jetbrains.toolbox.gateway.utils.RemoteDataSnapshot
import com.jetbrains.toolbox.i18n.dto.toLocalizableString
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.interop.Pid
import com.jetbrains.toolbox.tools.PreInstallCheckResult
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.AvailableToolBuild
import com.jetbrains.toolbox.tools.model.AvailableToolDescription
import com.jetbrains.toolbox.tools.model.AvailableToolsList
import com.jetbrains.toolbox.tools.model.AvailableVersions
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ChildTool
import com.jetbrains.toolbox.tools.model.FreshnessPeriod
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.tools.toDescriptionState

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

import okio.Path.Companion.toPath

/**
 * Two scopes are used: coroutineScope runs internal collectors, namely auto-update forwarding and
 * progress cache cleanup, while publishCoroutineScope holds every StateFlow returned to callers
 * and the launched progress cancellations.
 */
class RemoteToolStateManager(
    private val toolManipulationService: ToolManipulationService,
    private val networkProgressStateService: NetworkProgressStateService,
    private val remoteDataManager: RemoteDataManager,
    private val toolCounterpartManager: ToolCounterpartManager,
    private val i18n: StateFlow<I18n>,
    private val coroutineScope: CoroutineScope,
    private val publishCoroutineScope: CoroutineScope
) : ToolStateManager {

    /**
     * Property initializers written below this block run after it, so code added here must not
     * read progressCache.
     */
    init {
        // The collector lives as long as coroutineScope and passes each auto-updated build to the
        // counterpart manager as an update, so the local counterpart follows builds the remote
        // side updated on its own.
        coroutineScope.launch {
            toolManipulationService.autoUpdates().collect { value ->
                toolCounterpartManager.onUpdate(value.toBuild())
            }
        }
    }

    /**
     * Keyed by remote progress id, so re-mapping the same Updating state on every flow emission
     * reuses one Progress and one remote subscription. Entries are removed by the finish watcher
     * started in getProgress.
     */
    private val progressCache = ConcurrentHashMap<NetworkProgressId, Progress>()

    /**
     * Takes a single snapshot of the installed tool with first(), for actions that need its id,
     * build or change options at call time; the result is null when the service's first value for
     * the channel is null.
     */
    private suspend fun getToolDto(channelId: ChannelId): ToolDescriptionDto? {
        return toolManipulationService.getInstalledTool(channelId.toRemote()).first()
    }

    /**
     * mapLatest cancels an unfinished data fetch when a newer list arrives. The suspending stateIn
     * waits for the first mapped list before returning.
     */
    override suspend fun getAvailableToolsList(): StateFlow<AvailableToolsList> {
        return toolManipulationService.getAvailableToolsList().mapLatest { result ->
            result.toAvailableToolsList(remoteDataManager.getAll(result.allDataIds))
        }.stateIn(publishCoroutineScope)
    }

    override suspend fun getInstalledTool(
        toolId: ApplicationType,
        versionName: String,
        buildNumber: BuildNumber
    ): StateFlow<Pair<ChannelId, ToolDescription>?> {
        // Turned into a StateFlow first so combineStates can merge it with the counterpart model;
        // a change on either side re-runs the mapping below.
        val flow = toolManipulationService.findInstalledTool(toolId.value, versionName, buildNumber.toString()).stateIn(publishCoroutineScope)
        return combineStates(flow, toolCounterpartManager.model) { tool, localTools ->
            tool to localTools
        }.mapLatest { (tool, localTools) ->
            tool ?: return@mapLatest null
            // The service reports the channel in its own form alongside the description.
            val (remoteChannelId, toolDescription) = tool
            val channelId = remoteChannelId.toLocal()
            // The description is built with the current local tool map, so its state and
            // counterpart status follow local counterpart activity.
            channelId to toolDescription.toToolDescription(
                localTools = localTools,
                remoteDataManager.getAll(toolDescription.allDataIds),
                publishCoroutineScope
            )
        }.stateIn(publishCoroutineScope)
    }

    override suspend fun getAvailableToolBuild(
        toolId: ApplicationType,
        versionName: String,
        buildNumber: BuildNumber
    ): StateFlow<AvailableToolBuild?> {
        // A null build stays null without fetching any data; otherwise its data ids are resolved
        // before mapping.
        return toolManipulationService.getAvailableToolBuild(toolId.value, versionName, buildNumber.toString()).mapLatest {
            it ?: return@mapLatest null
            val dataResolver = remoteDataManager.getAll(it.allDataIds)
            it.toAvailableToolBuild(dataResolver)
        }.stateIn(publishCoroutineScope)
    }

    /**
     * The service already emits the local model type, so values are published unchanged.
     */
    override suspend fun getAvailableVersions(toolId: ApplicationType): StateFlow<AvailableVersions?> {
        return toolManipulationService.getAvailableVersions(toolId.value).stateIn(publishCoroutineScope)
    }

    override suspend fun getAvailableTool(toolId: ApplicationType): StateFlow<AvailableToolDescription?> {
        // A null tool stays null without a data fetch.
        return toolManipulationService.getAvailableTool(toolId.value).mapLatest {
            it ?: return@mapLatest null
            val dataResolver = remoteDataManager.getAll(it.allDataIds)
            it.toAvailableToolDescription(dataResolver)
        }.stateIn(publishCoroutineScope)
    }

    /**
     * The optional tool id is passed to the service as its string value or null.
     */
    override suspend fun getOrderedTools(toolId: ApplicationType?): StateFlow<List<Pair<ChannelId, ToolDescription>>> {
        val flow = toolManipulationService.getOrderedInstalledTools(toolId?.value).stateIn(publishCoroutineScope)
        return combineStates(flow, toolCounterpartManager.model) { tools, localTools ->
            tools to localTools
        }.mapLatest { (remote, localTools) ->
            val dataResolver = remoteDataManager.getAll(remote.flatMap { (_, description) -> description.allDataIds })
            // The service's order is kept; each channel id is converted to the local form.
            remote.map { (remoteChannelId, toolDescription) ->
                val channelId = remoteChannelId.toLocal()
                channelId to toolDescription.toToolDescription(
                    localTools = localTools,
                    dataResolver,
                    publishCoroutineScope
                )
            }
        }.stateIn(publishCoroutineScope)
    }

    /**
     * Same pattern as the lookup by build, keyed by channel instead.
     */
    override suspend fun getInstalledTool(channelId: ChannelId): StateFlow<ToolDescription?> {
        val flow = toolManipulationService.getInstalledTool(channelId.toRemote()).stateIn(publishCoroutineScope)
        return combineStates(flow, toolCounterpartManager.model) { remote, localTools ->
            remote to localTools
        }.mapLatest { (remote, localTools) ->
            remote ?: return@mapLatest null
            remote.toToolDescription(
                localTools = localTools,
                remoteDataManager.getAll(remote.allDataIds),
                publishCoroutineScope
            )
        }.stateIn(publishCoroutineScope)
    }

    /**
     * A null payload stays null; otherwise its data ids are resolved and it is mapped.
     */
    override suspend fun getWhatsNew(channelId: ChannelId): StateFlow<WhatsNew?> {
        return toolManipulationService.getWhatsNew(channelId.toRemote()).mapLatest {
            it ?: return@mapLatest null
            val dataResolver = remoteDataManager.getAll(it.allDataIds)
            it.toWhatsNew(dataResolver)
        }.stateIn(publishCoroutineScope)
    }

    /**
     * Keys are kept and each value is converted to a freshness period.
     */
    suspend fun toolFreshness(): StateFlow<Map<ApplicationType, FreshnessPeriod>> {
        return toolManipulationService.toolFreshness().stateIn(publishCoroutineScope).mapState {
            it.mapValues { (_, v) -> v.toFreshnessPeriod() }
        }
    }

    override suspend fun reorderTools(fromIndex: Int, toIndex: Int) {
    }

    /**
     * Forwards the tool id's string value only.
     */
    override suspend fun revealed(toolId: ApplicationType) {
        toolManipulationService.revealed(toolId.value)
    }

    /**
     * Forwards the tool id's string value only.
     */
    override suspend fun explored(toolId: ApplicationType) {
        toolManipulationService.explored(toolId.value)
    }

    override suspend fun canInstall(
        toolId: ApplicationType,
        versionName: String,
        buildNumber: BuildNumber
    ): PreInstallCheckResult {
        // The build number is sent as its string form and the remote check result is mapped to the
        // local type.
        return toolManipulationService.canInstall(toolId.value, versionName, buildNumber.toString()).toPreInstallCheckResult()
    }

    /**
     * The remote install is requested first; the local counterpart is installed only after that
     * call returns.
     */
    override suspend fun install(toolId: ApplicationType, versionName: String, buildNumber: BuildNumber, isUnmanaged: Boolean) {
        toolManipulationService.install(toolId.value, versionName, buildNumber.toString(), isUnmanaged)
        // The counterpart is derived from the tool id and build being installed.
        val compatibleLocalToolCounterpart =
            ToolCounterpart.compatibleToolCounterpart(
                ToolCounterpart.Build(
                    toolId,
                    buildNumber
                )
            )
        // A null result from the counterpart manager becomes CompatibleClientNotFound, raised
        // after the remote install was already requested.
        toolCounterpartManager.install(compatibleLocalToolCounterpart)
            ?: throw ToolError.CompatibleClientNotFound(toolId, buildNumber)
    }

    override suspend fun installLocalCounterpart(channelId: ChannelId) {
        // Returns silently when the channel has no installed tool.
        val toolDto = getToolDto(channelId) ?: return
        // The counterpart is chosen from the tool's current id and build number.
        val compatibleToolCounterpart = ToolCounterpart.compatibleToolCounterpart(toolDto.toolId, toolDto.buildNumber)
        toolCounterpartManager.install(compatibleToolCounterpart)
    }

    override suspend fun canUpdate(channelId: ChannelId): PreInstallCheckResult {
        return toolManipulationService.canUpdate(channelId.toRemote()).toPreInstallCheckResult()
    }

    /**
     * The counterpart manager learns the target build before the remote update is requested. With
     * no tool or no offered update, only the remote update is requested.
     */
    override suspend fun update(channelId: ChannelId) {
        val toolDto = getToolDto(channelId)
        toolDto?.changeOptions?.update?.run {
            toolCounterpartManager.onUpdate(this.toBuild())
        }
        toolManipulationService.update(channelId.toRemote())
    }

    override suspend fun updateAll() {
        toolManipulationService.updateAll()
    }

    override suspend fun canUninstall(channelId: ChannelId): UninstallResult {
        // The remote answer is mapped through toUninstallResult below.
        return toolManipulationService.canUninstall(channelId.toRemote()).toUninstallResult()
    }

    override suspend fun uninstall(channelId: ChannelId) {
        toolManipulationService.uninstall(channelId.toRemote())
    }

    /**
     * The remote cancel goes first, then a fresh snapshot picks the counterpart to cancel from the
     * tool's current id and build; with no installed tool, only the remote cancel happens.
     */
    override suspend fun cancelInstallOrUpdate(channelId: ChannelId) {
        toolManipulationService.cancel(channelId.toRemote())
        val toolDto = getToolDto(channelId)
        if (toolDto != null) {
            val compatibleToolCounterpart = ToolCounterpart.compatibleToolCounterpart(toolDto.toolId, toolDto.buildNumber)
            toolCounterpartManager.cancel(compatibleToolCounterpart)
        }
    }

    override suspend fun skipUpdate(channelId: ChannelId, buildNumber: BuildNumber) {
        // The build number is sent as its string form.
        toolManipulationService.skipUpdate(channelId.toRemote(), buildNumber.toString())
    }

    override suspend fun canUpdateToSkipped(channelId: ChannelId): PreInstallCheckResult {
        return toolManipulationService.canUpdateToSkipped(channelId.toRemote()).toPreInstallCheckResult()
    }

    /**
     * Uses the skipped build from change options and notifies the counterpart manager before the
     * remote request, like update.
     */
    override suspend fun updateToSkipped(channelId: ChannelId) {
        val toolDto = getToolDto(channelId)
        toolDto?.changeOptions?.skippedUpdate?.run {
            toolCounterpartManager.onUpdateToSkipped(this.toBuild())
        }
        toolManipulationService.updateToSkipped(channelId.toRemote())
    }

    override suspend fun canDowngrade(channelId: ChannelId): PreInstallCheckResult {
        return toolManipulationService.canDowngrade(channelId.toRemote()).toPreInstallCheckResult()
    }

    /**
     * Uses the downgrade build from change options and notifies the counterpart manager first,
     * like update.
     */
    override suspend fun downgrade(channelId: ChannelId) {
        val toolDto = getToolDto(channelId)
        toolDto?.changeOptions?.downgrade?.run {
            toolCounterpartManager.onDowngrade(this.toBuild())
        }
        toolManipulationService.downgrade(channelId.toRemote())
    }

    override suspend fun refresh(channelId: ChannelId) {
    }

    // Overlays the state of the matching local counterpart, if there is one.
    private fun ToolDescription.decorateWithLocalTool(localTools: Map<ChannelId, ChannelState>): ToolDescription {
        // The matching counterpart channel is found from the tool's id and build.
        val localCounterpart = toolCounterpartManager.findTool(
            ToolCounterpart.compatibleToolCounterpart(this.toolId, this.buildNumber)
        )
        // Null when there is no counterpart or the local map has no state for its channel.
        val counterpartState = localCounterpart?.let { localTools[it] }?.toDescriptionState()

        // Without a counterpart state the description is returned as is, keeping whatever
        // counterpartStatus the caller set.
        return if (counterpartState == null) this else {
            // The local state wins only when the remote side is idle and the local one is busy,
            // and it is then shown as not cancellable. Example: remote Idle with local Updating
            // gives the local Updating state, not cancellable, and status Missing.
            val toState = if (this.state.isIdle && !counterpartState.isIdle) {
                counterpartState.withCancellable(false)
            } else {
                this.state
            }
            // A busy counterpart counts as Missing; only an idle one counts as Installed. Example:
            // remote Updating with local Idle keeps the remote state and sets Installed.
            val counterpartStatus = if (counterpartState.isIdle) {
                ToolDescription.Companion.LocalCounterpartStatus.Installed
            } else {
                ToolDescription.Companion.LocalCounterpartStatus.Missing
            }
            copy(state = toState, counterpartStatus = counterpartStatus)
        }
    }

    private fun ToolDescriptionDto.toToolDescription(
        localTools: Map<ChannelId, ChannelState>,
        dataResolver: RemoteDataSnapshot,
        publishCoroutineScope: CoroutineScope
    ): ToolDescription {
        // A missing isUnmanaged is read as false.
        return ToolDescription(
            toolId = this.toolId,
            toolName = this.toolName,
            versionName = this.versionName,
            buildNumber = this.buildNumber,
            isInstalled = this.state.isInstalled,
            state = this.state.toState(publishCoroutineScope),
            counterpartStatus = ToolDescription.Companion.LocalCounterpartStatus.Missing,
            executable = this.executable?.toPath(),
            arguments = this.arguments,

            changeOptions = this.changeOptions.toChangeOptionsDescription(dataResolver),
            icon = dataResolver[this.icon],
            runAsMode = null,
            supportsRemoteDevelopment = null,
            isEnterpriseConfigurationApplied = this.enterprise != null,
            enterprise = this.enterprise?.toEnterprise(),
            reSharper = this.reSharper?.let { ToolDescription.Companion.ReSharper },
            childTools = this.childTools?.map { it.toChildTool(dataResolver) },
            whatsNewAvailable = this.whatsNewAvailable,
            otherVersionsAreAvailable = this.otherVersionsAreAvailable,
            additionalLinks = this.additionalLinks,
            releaseDate = this.releaseDate,
            salesCode = this.salesCode,
            vendor = this.vendor,
            isUnmanaged = this.isUnmanaged ?: false,
        ).decorateWithLocalTool(localTools)
    }

    /**
     * An absent notification stays null; otherwise its expiry flag, deadline and description are
     * copied.
     */
    private fun EnterpriseDto.toEnterprise(): ToolDescription.Companion.Enterprise {
        return ToolDescription.Companion.Enterprise(
            notification = this.notification?.let {
                ToolDescription.Companion.Enterprise.Notification(it.isExpired, it.deadline, it.description)
            }
        )
    }

    /**
     * A one-to-one, exhaustive mapping, so a new DTO constant fails compilation here until it is
     * mapped.
     */
    private fun ProgressTypeDto.toProgressType(): Progress.ProgressType {
        return when (this) {
            ProgressTypeDto.HIDDEN -> Progress.ProgressType.HIDDEN
            ProgressTypeDto.INDETERMINATE -> Progress.ProgressType.INDETERMINATE
            ProgressTypeDto.NORMAL -> Progress.ProgressType.NORMAL
        }
    }

    /**
     * Title and error are turned into localizable strings; the remaining fields are copied.
     */
    private fun NetworkProgressState.toProgressState(): ProgressState {
        return ProgressState(
            title = title.toLocalizableString(),
            type = type.toProgressType(),
            totalSteps = totalSteps,
            isCancelable = isCancelable,
            isCanceled = isCanceled,
            error = error?.toLocalizableString(),
            isFinished = isFinished
        )
    }

    /**
     * computeIfAbsent creates at most one Progress per id, even when several flows map the same
     * Updating state concurrently. Its state is shared eagerly in the given scope, so the remote
     * subscription starts when the Progress is created.
     */
    private fun getProgress(id: NetworkProgressId, publishCoroutineScope: CoroutineScope): Progress {
        return progressCache.computeIfAbsent(id) { progressId ->
            val progress = object : Progress {
                // Until the remote side reports, the progress shows as indeterminate with no title.
                override val state: StateFlow<ProgressState> =
                    networkProgressStateService.getProgressState(progressId)
                        .map { it.toProgressState() }
                        .stateIn(publishCoroutineScope, SharingStarted.Eagerly, ProgressState(notr(""), Progress.ProgressType.INDETERMINATE, 0))

                // The remote side reports no fraction, only whether the work has finished.
                override val value: StateFlow<Float> = state.mapState { if (it.isFinished) 1f else 0f }

                // cancel is not suspending, so the remote cancel is launched in the publish scope;
                // the reason is not passed on.
                override fun cancel(reason: LocalizableString) {
                    publishCoroutineScope.launch { networkProgressStateService.cancel(progressId) }
                }
            }

            // The watcher runs in coroutineScope. A progress that never finishes stays cached
            // while that scope is alive.
            coroutineScope.launch {
                // The cached progress is dropped once the remote side reports it finished.
                progress.state.first { it.isFinished }
                // After removal, the next Updating state with this id gets a new Progress and a
                // new subscription.
                progressCache.remove(id)
            }

            // The new object becomes the cached value and is returned.
            progress
        }
    }

    /**
     * Each DTO variant maps to the local variant of the same name, with titles and reasons
     * localized. Only Updating gets a cached Progress from getProgress, and a configurator wrapped
     * in a SingleStateFlow; both stay null when the DTO has none. Terminal's reason is optional.
     */
    private fun ToolDescriptionDto.StateDto.toState(publishCoroutineScope: CoroutineScope): ToolDescription.Companion.State {
        return when (this) {
            is ToolDescriptionDto.StateDto.Idle -> ToolDescription.Companion.State.Idle(
                title = this.title.toLocalizableString(),
                isInstalled = this.isInstalled,
                isCancelable = this.isCancelable
            )

            is ToolDescriptionDto.StateDto.Refreshing -> ToolDescription.Companion.State.Refreshing(
                title = this.title.toLocalizableString(),
                isInstalled = this.isInstalled,
                isCancelable = this.isCancelable
            )

            is ToolDescriptionDto.StateDto.UpdatePending -> ToolDescription.Companion.State.UpdatePending(
                title = this.title.toLocalizableString(),
                isInstalled = this.isInstalled,
                isCancelable = this.isCancelable,
                reason = this.reason.toLocalizableString()
            )

            is ToolDescriptionDto.StateDto.Updating -> ToolDescription.Companion.State.Updating(
                title = this.title.toLocalizableString(),
                isInstalled = this.isInstalled,
                isCancelable = this.isCancelable,
                isLaunchable = this.isLaunchable,
                configurator = this.configurator?.let { SingleStateFlow(it.toLocalizableString()) },
                progressState = this.progressState?.let { getProgress(it, publishCoroutineScope) }
            )

            is ToolDescriptionDto.StateDto.ConfigurationPending -> ToolDescription.Companion.State.ConfigurationPending(
                title = this.title.toLocalizableString(),
                isInstalled = this.isInstalled,
                isCancelable = this.isCancelable
            )

            is ToolDescriptionDto.StateDto.Uninstalling -> ToolDescription.Companion.State.Uninstalling(
                title = this.title.toLocalizableString(),
                isInstalled = this.isInstalled,
                isCancelable = this.isCancelable
            )

            is ToolDescriptionDto.StateDto.Terminal -> ToolDescription.Companion.State.Terminal(
                this.title.toLocalizableString(),
                this.isInstalled,
                this.isCancelable,
                this.reason?.toLocalizableString()
            )
        }
    }

    /**
     * Keeps only the tool id and build number; used for auto-updates and for the change-option
     * builds passed to the counterpart manager.
     */
    private fun AvailableToolBuildDto.toBuild(): ToolCounterpart.Build =
        ToolCounterpart.Build(
            toolId = this.toolId,
            build = this.buildNumber
        )

    /**
     * fromTbe is true whenever the DTO field is non-null, whatever it holds.
     */
    private fun AvailableToolsListDto.toAvailableToolsList(dataResolver: RemoteDataSnapshot): AvailableToolsList {
        return AvailableToolsList(
            tools = this.tools.map {
                // The description falls back to an empty string when the snapshot has no text for
                // it; icon and htmlDescription stay nullable.
                AvailableToolsList.Tool(
                    id = it.id,
                    name = it.name,
                    icon = dataResolver[it.icon],

                    vendor = it.vendor,
                    description = dataResolver[it.description] ?: "",
                    htmlDescription = dataResolver[it.htmlDescription],
                    launched = it.launched,
                    languages = it.languages,
                    latestStableBuild = it.latestStableBuild,
                    latestStableVersionName = it.latestStableVersionName,
                    freshnessPeriod = it.freshnessPeriod,
                    salesCode = it.salesCode,
                )
            },
            fromTbe = this.fromTbe != null
        )
    }

    /**
     * Each of update, skippedUpdate and downgrade is mapped only when present; failedUpdate is
     * copied as is.
     */
    private fun ChangeOptionsDescriptionDto.toChangeOptionsDescription(dataResolver: RemoteDataSnapshot): ToolDescription.Companion.ChangeOptionsDescription {
        return ToolDescription.Companion.ChangeOptionsDescription(
            update = this.update?.toAvailableToolBuild(dataResolver),
            skippedUpdate = this.skippedUpdate?.toAvailableToolBuild(dataResolver),
            downgrade = this.downgrade?.toAvailableToolBuild(dataResolver),
            status = this.status.toChangeOptionsStatus(),
            failedUpdate = this.failedUpdate
        )
    }

    /**
     * The executable string becomes an okio Path; the icon is resolved through the snapshot.
     */
    private fun ChildToolDto.toChildTool(dataResolver: RemoteDataSnapshot): ChildTool {
        return ChildTool(
            title = this.title,
            icon = dataResolver[this.icon],
            executable = this.executable.toPath(),
            arguments = this.arguments

        )
    }

    /**
     * An exhaustive mapping; the running process id is wrapped in Pid.
     */
    private fun UninstallResultDto.toUninstallResult(): UninstallResult =
        when (this) {
            is UninstallResultDto.Blocked ->
                UninstallResult.Blocked(this.by)
            is UninstallResultDto.Running ->
                UninstallResult.Running(Pid(this.pid))
            is UninstallResultDto.UninstallerProcessFailure ->
                UninstallResult.UninstallerProcessFailure(this.reason)
            is UninstallResultDto.UnknownFailure ->
                UninstallResult.UnknownFailure(this.reason)
            // The object cases are matched by value without is and map to the local objects of the
            // same name.
            UninstallResultDto.DirectoryIsNotWritable ->
                UninstallResult.DirectoryIsNotWritable
            UninstallResultDto.NotSupported ->
                UninstallResult.NotSupported
            UninstallResultDto.Success ->
                UninstallResult.Success
            UninstallResultDto.UninstallerStarted ->
                UninstallResult.UninstallerStarted
            UninstallResultDto.UninstallerUnavailable ->
                UninstallResult.UninstallerUnavailable
        }
}
