package com.jetbrains.toolbox.viewmodel.selfUpdate.local

import com.jetbrains.toolbox.AppRestartInhibitor
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.feed.WhatsNew
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.manager.NotificationManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.WellKnownChannelId
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.versionNumber
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel.UpdateResult
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolSettingsViewState
import kotlinx.coroutines.flow.StateFlow

/**
 * The app's own update, run through its channel in the tool manager: the state of that channel, the
 * update qualities the feed offers for the app, and what holds a restart back.
 */
class LocalSelfUpdateViewModel(
    private val toolManager: ToolManager,
    private val settingsManager: SettingsManager,
    private val appRestartInhibitor: AppRestartInhibitor,
    private val toolStateFlow: StateFlow<AvailableTools>,
    private val notificationManager: NotificationManager,
    osIntegrationManager: OSIntegrationManager,
) : SelfUpdateViewModel {

    override val state: StateFlow<SelfUpdateViewState> = combineStates(
        toolManager.model,
        toolStateFlow,
        settingsManager.settings,
        appRestartInhibitor.restartBlockedBy,
        appRestartInhibitor.restartRequested,
    ) { model, available, settings, blockers, restartRequested ->
        val self = model[WellKnownChannelId.Toolbox]
        val update = self?.changeOptions?.update
        val options = updateOptions(available)
        SelfUpdateViewState(
            updateRunning = self is ChannelState.Measurable || self is ChannelState.SelfUpdate,
            updateAvailable = update != null,
            downloadingProgress = (self as? ChannelState.Measurable)?.progress?.value,
            updateDownloaded = self is ChannelState.SelfUpdatePending || restartRequested,
            directoryIsNotWritable = self?.changeOptions?.status == com.jetbrains.toolbox.tools.model.ChangeOptions.Status.DirectoryIsNotWritable,
            version = update?.build?.version?.name ?: Build.versionNumber,
            nameAndVersion = update?.build?.let { "${it.tool.name} ${it.version.name}" } ?: "",
            whatsNew = update?.build?.let { it.build.whatsNew ?: it.version.whatsNew },
            updateToOptions = options,
            selectedUpdateToOption = options.indexOfFirst { it.order == settings.update.filter.quality.order }.coerceAtLeast(0),
            activeConnectionsCount = blockers.count { it is AppRestartInhibitor.BlockOwner.ActiveConnection },
            // Tools that are being installed, updated, configured or removed; a restart waits for them.
            nonIdleTools = model.filter { (id, channel) ->
                id != WellKnownChannelId.Toolbox && channel !is ChannelState.Idle && channel !is ChannelState.Initial && channel !is ChannelState.Terminal
            }.keys,
        )
    }

    /**
     * The notes of the running build, as the feed gives them; null until the feed lists them.
     */
    override val whatsNewInCurrentBuild: WhatsNew?
        get() = toolStateFlow.value.tools[WellKnownApplications.toolbox]?.versions
            ?.firstOrNull { it.version.name == Build.versionNumber }
            ?.let { it.latestBuild.whatsNew ?: it.version.whatsNew }

    /**
     * Starts the update, or the restart into one already downloaded; tools being changed and open
     * connections hold it back unless [forceUpdate].
     */
    override fun update(forceUpdate: Boolean): UpdateResult {
        val current = state.value
        return when {
            current.updateRunning -> UpdateResult.AlreadyRunning
            !current.updateAvailable && !current.updateDownloaded -> UpdateResult.NoUpdateAvailable
            !forceUpdate && (current.activeConnectionsCount > 0 || current.nonIdleToolsCount > 0) -> UpdateResult.HasBlockers
            else -> {
                notificationManager.clearSelfUpdateFailNotification()
                toolManager.update(WellKnownChannelId.Toolbox)
                UpdateResult.Started
            }
        }
    }

    /**
     * Follows the quality of [option]; the settings handler carries it over to the app's channel.
     */
    override fun changeUpdateTo(option: InstalledToolSettingsViewState.UpdateOption) {
        val quality = toolStateFlow.value.tools[WellKnownApplications.toolbox]?.versions
            ?.map { it.version.quality }?.firstOrNull { it.order == option.order } ?: return
        settingsManager.updateSettings { it.copy(update = it.update.copy(filter = it.update.filter.copy(quality = quality))) }
    }

    /**
     * One option a quality of the app that the feed offers, most stable first; the less stable
     * ones carry a warning.
     */
    private fun updateOptions(available: AvailableTools): List<InstalledToolSettingsViewState.UpdateOption> {
        val qualities = available.tools[WellKnownApplications.toolbox]?.versions
            ?.map { it.version.quality }?.distinctBy { it.order }?.sortedBy { it.order } ?: return emptyList()
        return qualities.mapIndexed { index, quality ->
            InstalledToolSettingsViewState.UpdateOption(
                order = quality.order,
                text = quality.name,
                description = quality.description,
                warning = index > 0,
                avoidBetterQualities = quality.avoidBetterQualities,
            )
        }
    }
}
