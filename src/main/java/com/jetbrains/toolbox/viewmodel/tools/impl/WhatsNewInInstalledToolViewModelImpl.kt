/*
 * Builds the view model for a "what's new" panel for one installed tool channel, showing notes
 * either for the installed build or for a pending update. The suspending factory loads three state
 * flows concurrently (what's new, the tool description, the channel settings) and combines them
 * with the I18n flow into a single nullable UI state. The instance methods each launch a coroutine
 * on the shared scope that asks the ToolStateManager to update, cancel or skip for the same
 * channel. skipUpdate reads the combined state, so it acts only once a footer with an update has
 * been built.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import kotlinx.coroutines.flow.MutableStateFlow
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.feed.WhatsNew
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.tools.ToolSettings
import com.jetbrains.toolbox.tools.ToolSettingsManager
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.viewmodel.InstallProgressViewState
import com.jetbrains.toolbox.viewmodel.ToolUpdateFooterViewState
import com.jetbrains.toolbox.viewmodel.displayNameStateFlow
import com.jetbrains.toolbox.viewmodel.gateway.ToolInstallationDialog
import com.jetbrains.toolbox.viewmodel.progress.impl.ActionProgressViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInInstalledToolViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * The constructor is private, so instances come only from create, which supplies the already
 * combined state flow.
 */
class WhatsNewInInstalledToolViewModelImpl private constructor(
    private val channelId: ChannelId,
    override val state: StateFlow<WhatsNewInInstalledToolUiState?>,
    private val toolStateManager: ToolStateManager,
    private val toolInstallationDialog: ToolInstallationDialog,
    private val scope: CoroutineScope,
) : WhatsNewInInstalledToolViewModel {

    companion object {
        suspend fun create(
            channelId: ChannelId,
            displayForUpdate: Boolean,
            toolStateManager: ToolStateManager,
            toolSettingsManager: ToolSettingsManager,
            toolInstallationDialog: ToolInstallationDialog,
            i18nState: StateFlow<I18n>,
            scope: CoroutineScope
        ): WhatsNewInInstalledToolViewModel {

            // The three loads run concurrently and are awaited only while building the combined
            // flow, so create suspends until all three flows exist.
            val whatsNew = scope.async { loadWhatsNew(displayForUpdate, toolStateManager, channelId) }
            val installedTool = scope.async { loadInstalledTool(toolStateManager, channelId) }
            val settings = scope.async { loadSettings(toolSettingsManager, channelId) }

            val state = combineStates(
                whatsNew.await(), installedTool.await(), settings.await(), i18nState,
                transform = { whatsNew, toolState, toolSettings, i18n ->
                    if (toolState == null) {
                        // A tool missing from the ordered list turns the whole UI state into null
                        // for these inputs instead of raising an error.
                        Logger.warn("Couldn't find installed tool($channelId)")
                        return@combineStates null
                    }
                    if (toolSettings == null) {
                        // Settings are checked after the tool, so a missing tool masks missing
                        // settings and only one warning is logged per evaluation.
                        Logger.warn("No settings available for channel $channelId")
                        return@combineStates null
                    }
                    val update = InstalledToolViewState.UpdateItem.from(toolState)

                    val displayProgress = toolState.state is ToolDescription.Companion.State.Updating

                    val displayFooter = update != null && (update.isReadyToApply || (!toolState.state.isIdle) && !toolState.state.isUninstalling)

                    val displayName =
                        if (displayForUpdate)
                            update?.displayName ?: toolState.toolNameWithoutVersion(toolSettings)
                        else toolState.toolNameWithVersion(toolSettings)
                    val toolId = toolState.toolId
                    val buildNumber = toolState.buildNumber
                    val wn =
                        when (displayForUpdate) {
                            // When displayForUpdate is true, loadWhatsNew supplies a constant null
                            // flow, so the update item is the only source here.
                            true -> update?.whatsNew // While updating, show whats new with the update
                            false -> whatsNew // Else show whats new with the installed version
                        }

                    WhatsNewInInstalledToolUiState(
                        toolName = displayName,
                        toolId = toolId,
                        build = buildNumber,
                        whatsNew = wn,
                        footer = update?.let {
                            // The footer exists only when UpdateItem.from returns non-null. Its
                            // link to what's new is shown only in the installed-build view and
                            // only when the update carries its own notes, because the update view
                            // already shows them.
                            ToolUpdateFooterViewState(
                                whatsNewInTool = InstalledToolViewState.WhatsNewInToolViewState(
                                    toolState.toolId,
                                    toolState.toolNameWithoutVersion(toolSettings),
                                    channelId,
                                    toolState.versionName,
                                    toolState.buildNumber,
                                    update,
                                ),
                                installProgress = InstallProgressViewState(
                                    toolState.state.displayNameStateFlow(i18n),
                                    actionProgress = (toolState.state as? ToolDescription.Companion.State.Updating)?.progressState?.let {
                                        // A progress view model is created only while the tool is
                                        // Updating with a non-null progressState. It gets the
                                        // whole i18nState flow rather than the captured i18n
                                        // value.
                                        ActionProgressViewModelImpl(it, i18nState)
                                    },
                                ),
                                displayProgress = displayProgress,
                                displayWhatsNewLink = !displayForUpdate && update.whatsNew != null,
                            )
                        },
                        displayFooter = displayFooter,
                    )
                },
            )

            return WhatsNewInInstalledToolViewModelImpl(channelId, state, toolStateManager, toolInstallationDialog, scope)
        }

    }

    /**
     * The dialog decides the outcome: update runs only when showDialog returns true for whatever
     * canUpdate produced.
     */
    override fun update() {
        scope.launch {
            val dialog = toolStateManager.canUpdate(channelId)
            if (toolInstallationDialog.showDialog(dialog)) {
                toolStateManager.update(channelId)
            }
        }
    }


    /**
     * Cancellation is sent without checking the current state, so it is issued even when no
     * install or update is running.
     */
    override fun cancelUpdate() {
        scope.launch {
            toolStateManager.cancelInstallOrUpdate(channelId)
        }
    }

    override fun skipUpdate() {
        scope.launch {
            // The skipped build number is the pending update's, not the installed one. If the
            // state, footer, distribution id or build number is null, nothing is skipped.
            state.value?.footer?.whatsNewInTool?.update?.distributionId?.buildNumber?.let { buildNumber ->
                toolStateManager.skipUpdate(channelId, buildNumber)
            }
        }
    }
}

/**
 * What's new with the installed build (with an update pending, the update carries its own).
 */
private suspend fun loadWhatsNew(displayForUpdate: Boolean, toolStateManager: ToolStateManager, channelId: ChannelId): StateFlow<WhatsNew?> =
    if (displayForUpdate) MutableStateFlow(null) else toolStateManager.getWhatsNew(channelId)

/**
 * The first ordered pair whose channel matches wins, so duplicate channel entries resolve to the
 * earliest one, and an absent channel maps to null.
 */
private suspend fun loadInstalledTool(toolStateManager: ToolStateManager, channelId: ChannelId): StateFlow<ToolDescription?> =
    toolStateManager.getOrderedTools().mapState { tools -> tools.firstOrNull { it.first == channelId }?.second }

private suspend fun loadSettings(toolSettingsManager: ToolSettingsManager, channelId: ChannelId): StateFlow<ToolSettings?> =
    toolSettingsManager.getSettings(channelId)
