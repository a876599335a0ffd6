/*
 * Builds the view model for a single tool that can be installed, along with its live view state.
 * The suspending factory builds the versions view model, then fetches the tool's available
 * description and its installed channel entries at the same time. It merges them with the current
 * translations into one state flow. Each later change to any of those three sources rebuilds the
 * overview and install footer. The instance methods start coroutines in the given scope, and all
 * the work they do goes through the tool state manager.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.UILicenseAgreementManager
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.firstNotNull
import com.jetbrains.toolbox.feed.ProductOverviewAdditionalLink
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.model.AvailableToolDescription
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.InstallProgressViewState
import com.jetbrains.toolbox.viewmodel.displayNameStateFlow
import com.jetbrains.toolbox.viewmodel.gateway.ToolInstallationDialog
import com.jetbrains.toolbox.viewmodel.progress.impl.ActionProgressViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolMetaViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolInstallFooterViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolOverviewViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolVersionsViewModel
import com.jetbrains.toolbox.viewmodel.toToolLink
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * The constructor is private, so instances come only from create, which supplies the derived state
 * flow and the versions view model.
 */
class AvailableToolMetaViewModelImpl private constructor(
    override val toolVersionsViewModel: ToolVersionsViewModel,
    override val state: StateFlow<AvailableToolMetaViewState>,
    private val toolId: String,
    private val toolStateManager: ToolStateManager,
    private val uiLicenseAgreementManager: UILicenseAgreementManager,
    private val toolInstallationDialog: ToolInstallationDialog,
    private val scope: CoroutineScope,
) : AvailableToolMetaViewModel {

    companion object {

        /**
         * Returns only after both lookups have finished and a first non-null available description
         * has been obtained, so callers receive a state flow that already has a usable fallback.
         */
        suspend fun create(
            toolId: String,
            toolName: String,
            toolStateManager: ToolStateManager,
            uiLicenseAgreementManager: UILicenseAgreementManager,
            snackbarManager: SnackbarManager,
            toolInstallationDialog: ToolInstallationDialog,
            i18nState: StateFlow<I18n>,
            scope: CoroutineScope,
        ): AvailableToolMetaViewModel {

            val toolVersionsViewModel = ToolVersionsViewModelImpl.create(
                toolId,
                toolName,
                toolStateManager,
                uiLicenseAgreementManager,
                snackbarManager,
                toolInstallationDialog,
                i18nState,
                scope
            )

            // Both lookups are started with async before either is awaited, so they run at the
            // same time in scope. A failure in either one is rethrown from its await call.
            val availableTool =
                scope.async { toolStateManager.getAvailableTool(ApplicationType(toolId)) }
            // Keeps only the ordered entries whose tool id matches this tool. mapState keeps the
            // result a StateFlow, so later installs or removals reach the combined state.
            val installedTools =
                scope.async { toolStateManager.getOrderedTools().mapState { tools -> tools.filter { (_, tool) -> tool.toolId.value == toolId } } }
            // Fallback used while the available tool flow emits null
            val firstTool = availableTool.await().firstNotNull()

            // combineStates recomputes the view state whenever the available tool, the installed
            // entries or the translations change. i18nState itself is passed on so that progress
            // view models can follow later language changes.
            val state = combineStates(
                availableTool.await(),
                installedTools.await(),
                i18nState
            ) { availableTool, installedTools, i18n ->
                createViewState(firstTool, toolId, toolName, i18nState, availableTool, installedTools, i18n)
            }

            return AvailableToolMetaViewModelImpl(
                toolVersionsViewModel,
                state,
                toolId,
                toolStateManager,
                uiLicenseAgreementManager,
                toolInstallationDialog,
                scope,
            )
        }

        /**
         * Pure mapping from the current inputs to a view state. Only the stable version of the
         * most relevant description is shown. An installed entry counts for the footer only when
         * its build number equals that version's latest build.
         */
        private fun createViewState(
            firstTool: AvailableToolDescription,
            toolId: String,
            toolName: String,
            i18nState: StateFlow<I18n>,
            availableTool: AvailableToolDescription?,
            installedTools: List<Pair<ChannelId?, ToolDescription>>,
            i18n: I18n,
        ): AvailableToolMetaViewState {
            // When the available tool flow currently holds null, the first non-null description
            // captured in create is displayed instead.
            val mostRelevantTool = availableTool ?: firstTool
            val version = mostRelevantTool.stableVersion
            // find takes the first matching entry in the manager's order. If two channels hold the
            // same build, the later one is ignored. With no match, the channel id is null and
            // installed is false.
            val installedToolForDisplayedBuild =
                installedTools.find { (_, toolDescription) -> toolDescription.buildNumber == version.latestBuild }
            val installedToolChannelId =
                installedToolForDisplayedBuild?.first
            val installToolDescription =
                DistributionId(ApplicationType(toolId), version.name, version.latestBuild)
            // A matching entry with a null state also counts as not installed, so the footer is
            // still shown.
            val installed = installedToolForDisplayedBuild?.second?.state?.isInstalled ?: false
            // When additionalLinks is null, a single homepage link is made from homeUrl. An empty
            // list stays empty, because mapping an empty list does not yield null.
            val toolOverview = ToolOverviewViewState(
                toolId = ApplicationType(toolId),
                htmlDescription = i18n.tr(mostRelevantTool.description),
                links = mostRelevantTool.additionalLinks?.map { it.toToolLink(ApplicationType(toolId), i18n) }
                    ?: listOf(
                        ProductOverviewAdditionalLink(
                            type = "homepage",
                            name = i18n.tr(
                                "{{appName}} homepage",
                                "appName" to toolName
                            ),
                            link = i18n.tr(mostRelevantTool.homeUrl),
                        ).toToolLink(ApplicationType(toolId), i18n)
                    ),
                bestVersionName = version.name,
                bestDistribution = installToolDescription,
            )
            // The footer is null once the displayed build is installed. For example, if
            // latestBuild matches an entry whose state reports installed, no install button is
            // shown.
            val footerViewState = if (!installed) {
                val toolInstanceState =
                    installedToolForDisplayedBuild?.second?.state
                // Progress is shown only while the matching entry is Updating. A null
                // progressState gives a progress view state with no progress view model.
                val toolProgress = if (toolInstanceState is ToolDescription.Companion.State.Updating) {
                    InstallProgressViewState(
                        toolInstanceState.displayNameStateFlow(i18n),
                        toolInstanceState.progressState?.let { progress ->
                            ActionProgressViewModelImpl(progress, i18nState)
                        }
                    )
                } else {
                    null
                }
                // The channel id, which may be null, travels with the footer so that the UI can
                // pass it to cancelInstallation.
                ToolInstallFooterViewState(
                    installText = i18n.tr(
                        "Install {{appName}}",
                        "appName" to "$toolName ${version.name}"
                    ),
                    distributionId = installToolDescription,
                    channelId = installedToolChannelId,
                    installProgress = toolProgress
                )
            } else {
                null
            }

            return AvailableToolMetaViewState(
                ApplicationType(toolId),
                toolName,
                toolOverview,
                footerViewState,
            )
        }
    }

    /**
     * Fire-and-forget call. Any failure surfaces in scope, not to the caller.
     */
    override fun explored() {
        scope.launch {
            toolStateManager.explored(ApplicationType(toolId))
        }
    }

    /**
     * Each step must pass before the next one runs. If the build cannot be resolved, the coroutine
     * returns silently. Otherwise the dialog is shown with the result of canInstall, and only
     * after the dialog and then the license agreement are both accepted is the install started.
     */
    override fun install(distributionId: DistributionId) {
        scope.launch {
            val buildToInstall = toolStateManager.getAvailableToolBuild(
                distributionId.toolId,
                distributionId.versionName,
                distributionId.buildNumber
            )
                .value ?: return@launch
            // Declining the dialog ends the coroutine without asking about the license.
            if (toolInstallationDialog.showDialog(
                    toolStateManager.canInstall(
                        distributionId.toolId,
                        distributionId.versionName,
                        distributionId.buildNumber
                    )
                )
            ) {
                // The license text and name come from the resolved build, not from the currently
                // displayed description.
                if (uiLicenseAgreementManager.acceptLicenseAgreement(
                        buildToInstall.toolName,
                        buildToInstall.licenseAgreement
                    )
                ) {
                    toolStateManager.install(
                        distributionId.toolId,
                        distributionId.versionName,
                        distributionId.buildNumber,
                        false
                    )
                }
            }
        }
    }

    /**
     * Cancels through the channel id given by the footer, whether an install or an update is
     * running.
     */
    override fun cancelInstallation(channelId: ChannelId) {
        scope.launch {
            toolStateManager.cancelInstallOrUpdate(channelId)
        }
    }
}
