/*
 * Builds the versions screen for one tool and acts on it. The companion factory merges three
 * sources into one StateFlow of UI state: the installed entries for the tool id, the tool's
 * available versions and the current translations. Install runs a pre-install dialog, then a
 * license prompt, then the install. Non-fatal environment errors become in-app snackbars. Cancel
 * forwards to the state manager. Every action is launched on the scope given to create, so that
 * scope bounds their lifetime.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.UILicenseAgreementManager
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.isFatal
import com.jetbrains.toolbox.gateway.error.EnvironmentError
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.displayNameStateFlow
import com.jetbrains.toolbox.viewmodel.gateway.ToolInstallationDialog
import com.jetbrains.toolbox.viewmodel.progress.impl.ActionProgressViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.ToolVersionsViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow

/**
 * Instances come only from the suspending create factory, which first builds the combined state
 * this constructor receives.
 */
class ToolVersionsViewModelImpl private constructor(
    override val state: StateFlow<ToolVersionsUiState>,
    private val toolStateManager: ToolStateManager,
    private val uiLicenseAgreementManager: UILicenseAgreementManager,
    private val snackbarManager: SnackbarManager,
    private val toolInstallationDialog: ToolInstallationDialog,
    private val i18n: StateFlow<I18n>,
    private val scope: CoroutineScope
) : ToolVersionsViewModel {

    /**
     * Asynchronously start the installation process of a tool
     * @param[distributionId] the distribution id that will be installed (version + name + build number)
     */
    override fun install(distributionId: DistributionId, toolName: String, isUnmanaged: Boolean) {
        scope.launch {
            // If no available build matches the distribution, the coroutine ends quietly, with no
            // dialog and no error shown.
            val toolVersion = toolStateManager.getAvailableToolBuild(distributionId.toolId, distributionId.versionName, distributionId.buildNumber).value ?: return@launch
            try {
                val preInstallResult = toolStateManager.canInstall(distributionId.toolId, distributionId.versionName, distributionId.buildNumber)
                // A false dialog result stops here. The install needs the dialog and the license
                // acceptance to both return true.
                toolInstallationDialog.showDialog(
                    preInstallResult
                ).also { showDialogResult ->
                    if (showDialogResult) {
                        // The license prompt appears only after the dialog is confirmed, so a
                        // declined dialog never asks for license acceptance.
                        if (uiLicenseAgreementManager.acceptLicenseAgreement(
                                toolVersion.toolName,
                                toolVersion.licenseAgreement
                            )
                        ) {
                            toolStateManager.install(
                                distributionId.toolId,
                                distributionId.versionName,
                                distributionId.buildNumber,
                                isUnmanaged
                            )
                        }
                    }
                }
            } catch (e: EnvironmentError) {
                // Non-fatal errors are reported to the user. Fatal ones are rethrown and fail this
                // launched coroutine, leaving it to the scope's error handling.
                if (!e.isFatal()) {
                    notifyError(e)
                } else {
                    throw e
                }
            }
        }
    }

    override fun cancel(channelId: ChannelId) {
        scope.launch {
            toolStateManager.cancelInstallOrUpdate(channelId)
        }
    }

    private fun notifyError(error: EnvironmentError) {
        // Shown in its own coroutine. The message is localized with the translations current when
        // the error is reported.
        scope.launch {
            snackbarManager.showSnackbar(
                snackbarManager.inAppNotification(error.localized.localize(i18n.value))
            )
        }
    }

    companion object {
        suspend fun create(
            toolId: String,
            toolName: String,
            toolStateManager: ToolStateManager,
            uiLicenseAgreementManager: UILicenseAgreementManager,
            snackbarManager: SnackbarManager,
            toolInstallationDialog: ToolInstallationDialog,
            i18nState: StateFlow<I18n>,
            scope: CoroutineScope,
        ): ToolVersionsViewModelImpl {
            // Both fetches start before either is awaited, so they run at the same time. Installed
            // entries are narrowed to those whose tool id matches.
            val installedToolsAsync = scope.async { toolStateManager.getOrderedTools().mapState { tools -> tools.filter { (_, tool) -> tool.toolId.value == toolId } } }
            val availableToolsAsync = scope.async { toolStateManager.getAvailableVersions(ApplicationType(toolId)) }
            // The lambda reruns whenever installed entries, available versions or translations
            // change, and each run rebuilds the whole list.
            val toolsState = installedToolsAsync.await().combineStates(
                availableToolsAsync.await(),
                i18nState
            ) { toolsWithStatus, availableTool, i18n ->
                val versions: MutableList<ToolVersionUiState> = mutableListOf()

                // A null availability result yields an empty version list. Each version shows only
                // its latest build.
                availableTool?.versions?.forEach { versionWithBuilds ->
                    val versionBuild = versionWithBuilds.latestBuild

                    // the last known tool entry whose build matches the latest build of this version
                    val info = toolsWithStatus.lastOrNull { it.second.buildNumber == versionBuild.id }

                    // Without a matching installed entry, id and state are null, so the row reads
                    // as not installed and idle, with no display name and no progress. For
                    // example, if version 2024.1 has latest build 241.5 and an installed entry
                    // with build 241.5 is Updating, the row gets a progress view model.
                    val id = info?.first
                    val state = info?.second?.state
                    val versionInstalled = state?.isInstalled ?: false
                    val distributionId =
                        DistributionId(ApplicationType(toolId), versionWithBuilds.versionName, versionBuild.id)
                    versions.add(
                        ToolVersionUiState(
                            ApplicationType(toolId),
                            toolName,
                            versionWithBuilds.versionName,
                            versionBuild.released,
                            versionBuild.id,
                            distributionId,
                            versionWithBuilds.stable,
                            versionInstalled,
                            state?.isIdle ?: true,
                            versionWithBuilds.whatsNewAvailable,
                            id,
                            state?.displayNameStateFlow(i18n),
                            (state as? ToolDescription.Companion.State.Updating)?.progressState?.let { progressState ->
                                ActionProgressViewModelImpl(
                                    progressState,
                                    i18nState
                                )
                            }
                        )
                    )
                }

                // Sorted by release date, newest first, regardless of the order the available
                // versions arrived in.
                val toolVersionsUiStates = versions.sortedByDescending { it.released }

                ToolVersionsUiState(
                    toolName,
                    toolVersionsUiStates
                )
            }

            return ToolVersionsViewModelImpl(
                toolsState,
                toolStateManager,
                uiLicenseAgreementManager,
                snackbarManager,
                toolInstallationDialog,
                i18nState,
                scope
            )
        }
    }
}
