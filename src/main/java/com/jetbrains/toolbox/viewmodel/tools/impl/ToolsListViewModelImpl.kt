/*
 * Builds the observable state behind a tools list screen and turns user actions into calls on the
 * tool managers. The installed and available lists start from an initial value through
 * createFromSuspending. Each one fetches its source flows in parallel with async, then merges them
 * with combineStates into view-state objects that are rebuilt whenever any input emits. The
 * subscriptions state follows connectedToTbe and is rebuilt on each change. Most action methods
 * launch a coroutine on the shared coroutineScope, and the version-changing ones first show the
 * dialog and go ahead only when it returns true. The top-level helpers turn a ToolDescription into
 * the content mode, release and counterpart pieces that the installed list uses.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.UILicenseAgreementManager
import com.jetbrains.toolbox.common.isFatal
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.createFromSuspending
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.environment.EnvironmentDescriptorManager
import com.jetbrains.toolbox.gateway.error.EnvironmentError
import com.jetbrains.toolbox.gateway.error.ToolError
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.trd
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.licensing.LicenseInfoProvider
import com.jetbrains.toolbox.licensing.SalesCode
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.CompactToolSettings
import com.jetbrains.toolbox.tools.LaunchRestrictionManager
import com.jetbrains.toolbox.tools.ToolLaunchManager
import com.jetbrains.toolbox.tools.ToolProcessManager
import com.jetbrains.toolbox.tools.ToolSettingsManager
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.ToolStatus
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.WellKnownChannelId
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.tools.model.ToolId
import com.jetbrains.toolbox.tools.provider.AvailableSubscriptionsProvider
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.gateway.ToolInstallationDialog
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState
import com.jetbrains.toolbox.viewmodel.tools.DisplayedAvailable
import com.jetbrains.toolbox.viewmodel.tools.DisplayedAvailableSubscriptions
import com.jetbrains.toolbox.viewmodel.tools.DisplayedInstalledTools
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import okio.Path
import com.jetbrains.toolbox.accessibleVersion
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.viewmodel.progress.impl.ActionProgressViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState.ToolActiveStatusRowViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState.ToolDescriptionViewState
import com.jetbrains.toolbox.viewmodel.tools.PyCharmRenaming

/**
 * The three init* parameters are what subscribers see before the suspending sources resolve; by
 * default these are the loading states. The managers are held and only called from the flows and
 * action methods below.
 */
class ToolsListViewModelImpl(
    override val isRemote: Boolean,
    internal val toolStateManager: ToolStateManager,
    private val connectedToTbe: StateFlow<Boolean>,
    private val toolSettingsManager: ToolSettingsManager,
    private val toolProcessManager: ToolProcessManager,
    private val toolLaunchManager: ToolLaunchManager,
    private val applicationsRefresher: ApplicationsRefresher,
    private val osIntegrationManager: OSIntegrationManager,
    override val snackbarManager: SnackbarManager,
    private val settingsManager: SettingsManager,
    private val environmentDescriptorManager: EnvironmentDescriptorManager,
    private val uiLicenseAgreementManager: UILicenseAgreementManager,
    private val launchRestrictionManager: LaunchRestrictionManager,
    private val toolInstallationDialog: ToolInstallationDialog,
    internal val licenseInfoProvider: LicenseInfoProvider,
    internal val availableSubscriptionsProvider: AvailableSubscriptionsProvider?,
    override val i18n: StateFlow<I18n>,
    override val coroutineScope: CoroutineScope,
    initInstalledToolsList: DisplayedInstalledTools = DisplayedInstalledTools.StillLoading,
    initAvailable: DisplayedAvailable = DisplayedAvailable.StillLoading,
    initAvailableSubscriptions: DisplayedAvailableSubscriptions = DisplayedAvailableSubscriptions.Loading
) : ToolsListViewModel {

    /**
     * Re-derived from settings on every settings emission, so toggling the internal flag updates
     * the UI without rebuilding this view model.
     */
    override val licenseUIEnabled: StateFlow<Boolean> = settingsManager.settings.mapState { it.internal.enableLicenseUI }

    override val currentlyOpening: StateFlow<Set<ChannelId>> = toolLaunchManager.currentlyOpening

    /**
     * The four async lookups run at the same time instead of one after another, and each is
     * awaited only when combineStates needs it. After that, the whole list is recomputed from
     * scratch when any of the nine inputs changes, including a language switch through i18n.
     */
    override val installed: StateFlow<DisplayedInstalledTools> = coroutineScope.createFromSuspending(
        initInstalledToolsList
    ) {
        val sortedTools = coroutineScope.async { toolStateManager.getOrderedTools() }
        val settings = coroutineScope.async { toolSettingsManager.getCompactSettings() }
        val status = coroutineScope.async { toolProcessManager.getStatusPerChannel() }
        // Yields a flow of the descriptor's allowUninstallation flag rather than a single value,
        // so policy changes reach isUninstallationAllowed live.
        val canUninstall = coroutineScope.async { environmentDescriptorManager.getEnvironmentDescriptor().mapState { it.tools.allowUninstallation } }
        combineStates(
            i18n,
            sortedTools.await(),
            settings.await(),
            status.await(),
            canUninstall.await(),
            settingsManager.settings.mapState { it.advanced.showInstalledBuild },
            launchRestrictionManager.isLaunchProhibited(),
            licenseInfoProvider.licenseCollection,
            connectedToTbe
        ) { i18n, model, settings, status, canUninstall, showInstalledBuild, isLaunchProhibitedMap, licenseCollection, isConnectedToTbe ->
            val toolsListAllowed = canUninstall != false
            // mapNotNull drops a tool in two cases: it is in the Terminal state, or it has no
            // compact settings entry. Only explicit false from the descriptor turns off
            // uninstallation (see toolsListAllowed); any other value keeps it allowed.
            DisplayedInstalledTools.Tools(model.mapNotNull { (channelId, tool) ->
                if (tool.state is ToolDescription.Companion.State.Terminal) return@mapNotNull null

                // The settings map must cover a channel for its tool to be shown, and a tool whose
                // settings have not loaded yet is silently left out of the list.
                val toolSettings: CompactToolSettings = settings[channelId] ?: return@mapNotNull null
                val toolName = tool.toolNameWithoutVersion(toolSettings)
                // A channel with no reported process status counts as UNKNOWN, which makes
                // isRunning false.
                val toolStatus = status[channelId] ?: ToolStatus.UNKNOWN
                val isRunning = toolStatus == ToolStatus.RUNNING

                val changeOptions = tool.changeOptions
                // An update item exists only when changeOptions offers an update, and it carries
                // the change status and any failed update so the row can show the failure.
                val update = changeOptions.update?.let { update ->
                    InstalledToolViewState.UpdateItem.from(
                        update,
                        changeOptions.status,
                        changeOptions.failedUpdate
                    )
                }

                // Updating needs both conditions: an Idle tool whose change is not ready to apply
                // cannot be updated, and neither can a ready change on a busy tool.
                fun canUpdate(): Boolean {
                    val isIdle = tool.state is ToolDescription.Companion.State.Idle
                    return isIdle && changeOptions.isReadyToApply
                }

                // Skipping is wider than updating: it is also allowed while an update is paused in
                // UpdatePending.
                fun canSkipUpdate(): Boolean {
                    return tool.state is ToolDescription.Companion.State.Idle || tool.state is ToolDescription.Companion.State.UpdatePending
                }

                // Remote sessions and every non-Windows OS offer only user mode. On local Windows
                // the tool's own runAsMode picks the default, so a tool with RunAsUser gets
                // UserByDefault and one with RunAsAdministrator gets AdminByDefault.
                val runAsMode = when {
                    isRemote || !OS.isWindows -> InstalledToolViewState.RunAsModes.UserOnly
                    tool.runAsMode == RunAsMode.RunAsAdministrator -> InstalledToolViewState.RunAsModes.AdminByDefault
                    else -> InstalledToolViewState.RunAsModes.UserByDefault
                }


                // Starts true and is changed only inside the notification block below, so a tool
                // with no enterprise notification is always launchable.
                var isLaunchAvailable = true
                // An enterprise notification becomes a notice. Before its deadline it is a Warning
                // asking for an update by that date; after the deadline it is an Error stating the
                // date it stopped being allowed. Both render the deadline in the system time zone.
                val notification = tool.enterprise?.notification?.let { notification ->
                    val isActual = !notification.isExpired
                    InstalledToolViewState.Notice(
                        level = if (isActual) InstalledToolViewState.Notice.Level.Warning else InstalledToolViewState.Notice.Level.Error,
                        message = if (isActual) {
                            i18n.tr(
                                "This IDE version is not allowed in your organization. Update it by {{date}}.",
                                "date" to i18n.trd(
                                    notification.deadline.toLocalDateTime(TimeZone.currentSystemDefault())
                                )
                            )
                        } else {
                            i18n.tr(
                                "This IDE version is not allowed in your organization since {{date}}",
                                "date" to i18n.trd(
                                    notification.deadline.toLocalDateTime(TimeZone.currentSystemDefault())
                                )
                            )
                        },
                        tooltip = notification.description
                    ).also {
                        // An expired notification disables the tool row and each of its child
                        // tools, because all of them read isLaunchAvailable.
                        isLaunchAvailable = isActual
                    }
                }

                // Inside the lambda, i18n names the combined I18n value and hides the property,
                // which is why toContentMode and the version suffix reach the StateFlow through
                // the qualified this. The version text is the formatted version plus ". info" when
                // extra version info exists, and nothing is added otherwise.
                val descriptionViewState = InstalledToolViewState.ToolDescriptionViewState(
                    mode = tool.toContentMode(this@ToolsListViewModelImpl.i18n),
                    tooltipText = tool.release().getFormattedBuild { i18n.trd(it) },
                    version = tool.release().getFormattedVersion(showInstalledBuild) + getAdditionalVersionInfo(
                        tool, this@ToolsListViewModelImpl.i18n.value
                    ).let { if (it != null) ". $it" else "" },
                    notice = notification,
                    whatsNew = update?.takeIf {
                        // What's new is offered only when there is text and the version name or
                        // the build number differs from the installed ones. A change in either
                        // one of them is enough.
                        it.whatsNew != null
                                && (tool.versionName != it.distributionId.versionName
                                || tool.buildNumber != it.distributionId.buildNumber)
                    }?.let {
                        // Built only for an update that passed the check above, and holds the
                        // installed version and build next to the update item so the dialog can
                        // compare the two.
                        InstalledToolViewState.WhatsNewInToolViewState(
                            tool.toolId,
                            tool.toolNameWithoutVersion(toolSettings),
                            channelId,
                            tool.versionName,
                            tool.buildNumber,
                            it
                        )
                    },
                    localCounterpartStatus = tool.counterpartStatus.toLocalCounterpartStatus()
                )

                // The Toolbox channel is treated specially: it cannot be uninstalled, configured
                // or run, and never offers other versions. runInSplitMode is null for remote
                // sessions. The license is the best match filtered by tool id and optional sales
                // code. The enterprise flags come from connectedToTbe and from the
                // launch-restriction map, and a missing map entry counts as false.
                InstalledToolViewState(
                    toolId = tool.toolId,
                    channelId = channelId,
                    name = toolName,
                    version = tool.versionName,
                    build = tool.buildNumber,
                    vendor = tool.vendor,
                    icon = tool.icon,
                    canBeUpdated = canUpdate(),
                    canUpdateBeSkipped = canSkipUpdate(),
                    updateItem = update,
                    skippedUpdateItem = changeOptions.skippedUpdate?.let { update ->
                        InstalledToolViewState.UpdateItem.from(
                            update,
                            changeOptions.status,
                            null
                        )
                    },
                    downgradeItem = changeOptions.downgrade?.let { update ->
                        InstalledToolViewState.UpdateItem.from(
                            update,
                            changeOptions.status,
                            null
                        )
                    },
                    isInstalled = tool.state.isInstalled,
                    isIdle = tool.state is ToolDescription.Companion.State.Idle,
                    isEnabled = isLaunchAvailable,
                    hasWhatsNew = tool.whatsNewAvailable,
                    hasSetupWizard = tool.reSharper != null,
                    toolStatus = toolStatus,
                    isRunning = isRunning,
                    isUnmanaged = tool.isUnmanaged,
                    runAsModes = runAsMode,
                    runInSplitMode = if (isRemote) null else toolSettings.runInSplitMode,
                    childTools = tool.childTools?.map { childTool ->
                        InstalledToolViewState.ChildTool(
                            childToolId = childTool.executable,
                            title = childTool.title,
                            icon = childTool.icon,
                            isEnabled = isLaunchAvailable,
                            executable = childTool.executable,
                            arguments = childTool.arguments,
                            runAsMode = runAsMode.default
                        )
                    } ?: emptyList(),
                    otherVersionsAreAvailable = tool.otherVersionsAreAvailable && channelId != WellKnownChannelId.Toolbox,
                    isUninstallationAllowed = toolsListAllowed && channelId != WellKnownChannelId.Toolbox,
                    settingsAvailable = channelId != WellKnownChannelId.Toolbox,
                    canRun = channelId != WellKnownChannelId.Toolbox && tool.state.isLaunchable,
                    licenseInfo = licenseCollection.filter(tool.toolId.value, tool.salesCode?.let(::SalesCode))
                        .best(),
                    needsEnterpriseConfiguration = isConnectedToTbe && !tool.isEnterpriseConfigurationApplied,
                    isBeingConfiguredByEnterprise = isLaunchProhibitedMap[channelId]?.contains(LaunchRestrictionManager.LaunchProhibitionReason.CONFIGURING_BY_ENTERPRISE)
                        ?: false,
                    description = descriptionViewState
                )
            })
        }
    }

    /**
     * Same pattern as the installed list. The available tools and the allowInstallation flag (held
     * in filteredListValue) are fetched in parallel, then combined with the language, the
     * connection state and the licenses.
     */
    override val available: StateFlow<DisplayedAvailable> = coroutineScope.createFromSuspending(initAvailable) {
        val filteredList = coroutineScope.async { toolStateManager.getAvailableToolsList() }
        val filteredListValue = coroutineScope.async { environmentDescriptorManager.getEnvironmentDescriptor().mapState { it.tools.allowInstallation } }

        // Checks are ordered. Prohibited installation wins over everything else, then the wait for
        // the Tbe list, and only then is the list itself looked at.
        combineStates(
            i18n,
            filteredList.await(),
            connectedToTbe,
            filteredListValue.await(),
            licenseInfoProvider.licenseCollection
        ) { i18n, list, isConnectedToTbe, isInstallationAllowed, licenseCollection ->
            if (!isInstallationAllowed) return@combineStates DisplayedAvailable.InstallationProhibited
            // A local session that is connected but still holds a list that did not come from Tbe
            // shows WaitingForTbe rather than an outdated list. Remote sessions never take this
            // branch.
            if (!isRemote && !list.fromTbe && isConnectedToTbe) return@combineStates DisplayedAvailable.WaitingForTbe

            // When connected, the list is shown even if it is empty. When not connected, an empty
            // list means the data has not arrived yet, so the result is StillLoading at the else
            // branch.
            if (isConnectedToTbe || list.tools.isNotEmpty()) {
                DisplayedAvailable.Tools(list.tools.map { tool ->
                    val localizedDescription = i18n.tr(tool.description)
                    AvailableToolViewState(
                        toolId = tool.id,
                        name = tool.name,
                        description = localizedDescription,
                        vendor = tool.vendor,
                        icon = tool.icon,
                        stableVersionName = tool.latestStableVersionName,
                        latestBuildNumber = tool.latestStableBuild,
                        freshnessPeriod = tool.freshnessPeriod,
                        licenseInfo = licenseCollection.filter(tool.id.value, tool.salesCode?.let(::SalesCode))
                            .best(),
                        languages = tool.languages,
                        htmlDescription = tool.htmlDescription?.let { description ->
                            i18n.tr(description)
                        },
                        bestDistribution = DistributionId(
                            toolId = tool.id,
                            versionName = tool.latestStableVersionName,
                            buildNumber = tool.latestStableBuild
                        ),
                    )
                }, connectedToTbe = isConnectedToTbe)
            } else {
                DisplayedAvailable.StillLoading
            }
        }
    }

    /**
     * Without a provider the value is a constant empty subscription set. Otherwise each
     * connectedToTbe change cancels the previous emitSubscriptions run through flatMapLatest and
     * starts a new one with the new flag. Eagerly makes collection start at once instead of
     * waiting for a subscriber.
     */
    override val availableSubscriptions: StateFlow<DisplayedAvailableSubscriptions> =
        if (availableSubscriptionsProvider == null) {
            MutableStateFlow(DisplayedAvailableSubscriptions.Subscriptions.Empty)
        } else {
            connectedToTbe.flatMapLatest {
                flow { emitSubscriptions(this@ToolsListViewModelImpl, it) }
            }
                .stateIn(coroutineScope, SharingStarted.Eagerly, initAvailableSubscriptions)
        }

    /**
     * Runs four steps in order: resolve the feed build, pass the canInstall result to the dialog,
     * ask for the license agreement, then install. Either refusal ends the coroutine quietly
     * without any message.
     */
    override fun install(
        toolId: ToolId,
        toolName: String,
        stableVersionName: String,
        latestBuildNumber: BuildNumber,
        isUnmanaged: Boolean
    ) {
        coroutineScope.launch {
            try {
                val listFlow = toolStateManager.getAvailableToolBuild(toolId, stableVersionName, latestBuildNumber)
                // A null build becomes an exception, which the catch below reports only if it is a
                // non-fatal EnvironmentError and rethrows otherwise.
                val tool = listFlow.value ?: throw ToolError.ToolNotFoundInFeed(toolId, latestBuildNumber)

                if (toolInstallationDialog.showDialog(
                        toolStateManager.canInstall(
                            toolId,
                            stableVersionName,
                            latestBuildNumber
                        )
                    )
                ) {
                    if (uiLicenseAgreementManager.acceptLicenseAgreement(
                            toolName,
                            tool.licenseAgreement
                        )
                    ) {
                        // return@launch only ends the coroutine; launch discards the install
                        // result.
                        return@launch toolStateManager.install(
                            toolId,
                            stableVersionName,
                            latestBuildNumber,
                            isUnmanaged
                        )
                    }
                }
            } catch (e: Throwable) {
                // Only non-fatal environment errors are shown to the user
                if (e !is EnvironmentError || e.isFatal()) throw e
                // Shows the error from a separate coroutine, so this catch block does not wait for
                // the snackbar.
                notifyError(e)
            }
        }
    }

    /**
     * Uses the same error policy as install: only non-fatal EnvironmentError values become a
     * snackbar.
     */
    override fun installLocalCounterpart(channelId: ChannelId) {
        coroutineScope.launch {
            try {
                toolStateManager.installLocalCounterpart(channelId)
            } catch (e: Throwable) {
                // Fatal errors and all other throwables are rethrown and handled by
                // coroutineScope's own failure handling.
                if (e !is EnvironmentError || e.isFatal()) throw e
                notifyError(e)
            }
        }
    }

    /**
     * Updates only after the dialog accepts the canUpdate result. There is no catch here, so
     * failures propagate out of the launched coroutine.
     */
    override fun updateApplication(channelId: ChannelId) {
        coroutineScope.launch {
            if (toolInstallationDialog.showDialog(
                    toolStateManager.canUpdate(
                        channelId = channelId
                    )
                )
            ) {
                toolStateManager.update(channelId = channelId)
            }
        }
    }

    /**
     * Unlike the single-tool update, this path shows no dialog before updating.
     */
    override fun updateAll() {
        coroutineScope.launch {
            toolStateManager.updateAll()
        }
    }

    /**
     * The refresh is tagged as a USER_REQUEST so the refresher can tell it apart from automatic
     * refreshes.
     */
    override fun scheduleApplicationsListRefresh() {
        coroutineScope.launch {
            applicationsRefresher.scheduleApplicationsListRefresh(ModelUpdateReason.USER_REQUEST)
        }
    }

    /**
     * Launches the tool as the user with wait set to true, then joins, so the channel is refreshed
     * only after the launched run finishes. This lets the list pick up whatever the wizard
     * changed. The returned Job is the outer coroutine.
     */
    override fun launchSetupWizard(channelId: ChannelId, toolId: ToolId) = coroutineScope.launch {
        val job = launchTool(channelId, toolId, true, RunAsMode.RunAsUser)
        job.join()
        toolStateManager.refresh(channelId)
    }

    override fun launchTool(
        channelId: ChannelId,
        toolId: ToolId,
        wait: Boolean,
        runAs: RunAsMode,
        runInSplitMode: Boolean?
    ): Deferred<Unit> {
        // Passes the tool id as its plain string value, together with the caller's wait, run-as
        // and split-mode choices.
        return toolLaunchManager.launchTool(channelId, toolId.value, null, null, wait, runAs, runInSplitMode)
    }

    override fun launchTool(executable: Path, arguments: List<String>, runAsMode: RunAsMode): Deferred<Unit> =
        toolLaunchManager.launchTool(executable, arguments, runAsMode)

    /**
     * Does nothing when no process is found for the channel. force is passed straight to shutdown.
     */
    override fun shutdownTool(channelId: ChannelId, force: Boolean) {
        coroutineScope.launch {
            toolProcessManager.findByChannelId(channelId)?.shutdown(force)
        }
    }

    /**
     * Suspends and returns the manager's verdict directly, with no dialog, so callers can decide
     * what to show.
     */
    override suspend fun canUninstall(channelId: ChannelId): UninstallResult {
        return toolStateManager.canUninstall(channelId = channelId)
    }

    override fun uninstall(channelId: ChannelId) {
        coroutineScope.launch {
            toolStateManager.uninstall(channelId = channelId)
        }
    }

    /**
     * Lifts the channel's launch restriction before cancelling the install or update, both in the
     * same coroutine.
     */
    override fun cancel(channelId: ChannelId) {
        coroutineScope.launch {
            launchRestrictionManager.allowLaunch(channelId = channelId)
            toolStateManager.cancelInstallOrUpdate(channelId = channelId)
        }
    }

    /**
     * Records the skip for the given build number only. A later, different build can still be
     * offered.
     */
    override fun skipUpdate(channelId: ChannelId, buildNumber: BuildNumber) {
        coroutineScope.launch {
            return@launch toolStateManager.skipUpdate(channelId, buildNumber)
        }
    }

    /**
     * Applies the skipped update only after the dialog accepts the canUpdateToSkipped result.
     */
    override fun updateToSkipped(channelId: ChannelId) {
        coroutineScope.launch {
            if (toolInstallationDialog.showDialog(
                    toolStateManager.canUpdateToSkipped(
                        channelId = channelId
                    )
                )
            ) {
                toolStateManager.updateToSkipped(channelId = channelId)
            }
        }
    }

    /**
     * Like the other version changes, downgrading is gated by the dialog on the canDowngrade
     * result.
     */
    override fun downgrade(channelId: ChannelId) {
        coroutineScope.launch {
            if (toolInstallationDialog.showDialog(toolStateManager.canDowngrade(channelId))) {
                toolStateManager.downgrade(channelId)
            }
        }
    }

    /**
     * Forwards the reveal for the tool to the state manager in a background coroutine.
     */
    override fun revealed(toolId: ToolId) {
        coroutineScope.launch {
            toolStateManager.revealed(toolId)
        }
    }

    /**
     * Indices are passed as received and are not checked here; the new order reaches the installed
     * list through getOrderedTools.
     */
    override fun reorderTools(fromIndex: Int, toIndex: Int) {
        coroutineScope.launch {
            toolStateManager.reorderTools(fromIndex, toIndex)
        }
    }

    /**
     * Returns quietly when the channel has no installed tool. Otherwise it opens the log path, or
     * shows a snackbar naming the tool when the settings manager reports no logs.
     */
    override fun showLogs(channelId: ChannelId) {
        coroutineScope.launch {
            val installedTool = toolStateManager.getInstalledTool(channelId).value ?: return@launch
            val path = toolSettingsManager.getLogs(channelId)
            if (path != null) {
                osIntegrationManager.openPath(path)
            } else {
                val snackbarInfo = snackbarManager.toolLogsNotFound(installedTool.toolName)
                snackbarManager.showSnackbar(snackbarInfo)
            }
        }
    }

    /**
     * Localizes with the language active when the coroutine runs, not when the error was raised.
     */
    private fun notifyError(error: EnvironmentError) {
        coroutineScope.launch {
            val snackbarInfo = snackbarManager.inAppNotification(error.localized.localize(i18n.value))
            snackbarManager.showSnackbar(snackbarInfo)
        }
    }
}

/**
 * Delegates to the shared helper. The installed list appends a non-null result to the version
 * after ". ".
 */
internal fun getAdditionalVersionInfo(
    tool: ToolDescription,
    i18n: I18n,
) = PyCharmRenaming.getAdditionalVersionInfo(tool, i18n)

/**
 * A one-to-one mapping from the model enum to the view enum. Because the when is exhaustive,
 * adding a model value without a matching view value stops the build.
 */
internal fun ToolDescription.Companion.LocalCounterpartStatus.toLocalCounterpartStatus(): InstalledToolViewState.LocalCounterpartStatus =
    when (this) {
        ToolDescription.Companion.LocalCounterpartStatus.NotNeeded -> InstalledToolViewState.LocalCounterpartStatus.NotNeeded
        ToolDescription.Companion.LocalCounterpartStatus.Missing -> InstalledToolViewState.LocalCounterpartStatus.Missing
        ToolDescription.Companion.LocalCounterpartStatus.Installed -> InstalledToolViewState.LocalCounterpartStatus.Installed
    }

/**
 * Maps each state to what the row body shows. ConfigurationPending gives a pending title.
 * UpdatePending gives a paused tooltip. Updating and Uninstalling give an active status row. Idle,
 * Refreshing and Terminal give no content. Each localized text uses the current value of the i18n
 * flow.
 */
fun ToolDescription.toContentMode(i18n: StateFlow<I18n>): ToolDescriptionViewState.ContentMode {
    return when (state) {
        is ToolDescription.Companion.State.ConfigurationPending -> ToolDescriptionViewState.ContentMode.PendingStatus(state.title.localize(i18n.value))
        is ToolDescription.Companion.State.UpdatePending -> {
            // The pause reason is localized first and then inserted into both the short summary
            // and the accessible summary.
            val reason = state.reason.localize(i18n.value)
            val summary = i18n.value.tr("Update is paused: {{reason}}", "reason" to reason)
            // The accessible text names the target version, as in "Update to 1.1 is paused:
            // reason". It falls back to the plain summary when there is no update or the update
            // has no version name.
            val accessibleSummary = changeOptions.update?.let { update ->
                InstalledToolViewState.UpdateItem.from(
                    update,
                    changeOptions.status,
                    changeOptions.failedUpdate,
                )
            }?.distributionId
                ?.versionName
                ?.let { updateVersion ->
                    i18n.value.tr(
                        "Update to {{version}} is paused: {{reason}}",
                        "version" to updateVersion.accessibleVersion(),
                        "reason" to reason,
                    )
                } ?: summary
            ToolDescriptionViewState.ContentMode.PendingUpdateTooltip(summary, accessibleSummary)
        }

        is ToolDescription.Companion.State.Updating -> {
            // A progress view model is created only when the state reports progress, and it keeps
            // the i18n flow so its own texts can follow language changes.
            val activeStatus = ToolActiveStatusRowViewState(
                title = SingleStateFlow(state.title.localize(i18n.value)),
                isCancellable = state.isCancelable,
                progress = state.progressState?.let { progress ->
                    ActionProgressViewModelImpl(progress, i18n)
                },
            )
            // While a configurator is being applied, the status row is delayed instead of shown at
            // once, and the title and progress stay the same.
            when {
                state.isApplyingConfigurator -> ToolDescriptionViewState.ContentMode.DelayedActiveStatus(activeStatus)
                else -> ToolDescriptionViewState.ContentMode.ActiveStatus(activeStatus)
            }
        }

        is ToolDescription.Companion.State.Idle,
        is ToolDescription.Companion.State.Refreshing,
        is ToolDescription.Companion.State.Terminal,
        -> ToolDescriptionViewState.ContentMode.NoContent
        is ToolDescription.Companion.State.Uninstalling -> {
            // Uninstalling shows an active status row with its title and cancel flag but never a
            // progress bar.
            ToolDescriptionViewState.ContentMode.ActiveStatus(
                ToolActiveStatusRowViewState(
                    title = SingleStateFlow(state.title.localize(i18n.value)),
                    isCancellable = state.isCancelable,
                    progress = null,
                ),
            )
        }
    }
}

/**
 * Describes the installed release and, when the update passes the check below, a nested release
 * for that update. The nested release always has update set to null, so the structure is never
 * more than two levels deep. For example, installed 1.0 build 100 with a 1.1 build 101 update that
 * has release notes yields a nested 1.1 release.
 */
fun ToolDescription.release(): Release {
    val updateViewState = changeOptions.update?.let { update ->
        InstalledToolViewState.UpdateItem.from(
            update,
            changeOptions.status,
            changeOptions.failedUpdate,
        )
    }
    // Only an update with release notes and a different version and build is attached
    val whatsNewPreviewUpdate = updateViewState
        ?.takeIf { update ->
            update.whatsNew != null &&
                versionName != update.distributionId.versionName &&
                buildNumber != update.distributionId.buildNumber
        }
    return Release(
        version = versionName,
        build = buildNumber,
        releaseDate = releaseDate,
        update = whatsNewPreviewUpdate?.let { update ->
            Release(
                version = update.distributionId.versionName,
                build = update.distributionId.buildNumber,
                releaseDate = update.releaseDate,
                update = null,
            )
        },
    )
}

val AppSalesCode = SalesCode("ALL")
val DulSalesCode = SalesCode("DUL")
