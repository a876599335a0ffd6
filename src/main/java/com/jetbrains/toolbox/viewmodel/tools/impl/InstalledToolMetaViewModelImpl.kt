/*
 * Builds and drives the view model for the detail screen of one installed tool, identified by a
 * channel id. The companion's create starts four lookups (tool description, tool settings,
 * enterprise settings, environment descriptor) in parallel and awaits them. It then joins their
 * flows with the i18n and advanced-directory flags through combineStates, and createStateValue
 * maps each set of current values into one nullable InstalledToolMetaViewState. The instance is
 * built only after that state flow exists. Its handlers mostly launch a call to
 * ToolSettingsManager or ToolStateManager on the shared scope, and a few read the current state
 * value, for example to find the build to skip or the title for a snackbar.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.common.isFatal
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettings
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.environment.EnvironmentDescriptorManager
import com.jetbrains.toolbox.environment.model.EnvironmentDescriptor
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.tools.ToolSettings
import com.jetbrains.toolbox.tools.ToolSettingsManager
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.tools.model.getDataLocation
import com.jetbrains.toolbox.tools.model.toIDEDirectories
import com.jetbrains.toolbox.viewmodel.InstallProgressViewState
import com.jetbrains.toolbox.viewmodel.ToolUpdateFooterViewState
import com.jetbrains.toolbox.viewmodel.displayNameStateFlow
import com.jetbrains.toolbox.viewmodel.gateway.ToolInstallationDialog
import com.jetbrains.toolbox.viewmodel.progress.impl.ActionProgressViewModelImpl
import com.jetbrains.toolbox.viewmodel.settings.LockableValue
import com.jetbrains.toolbox.viewmodel.toToolLink
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolAboutViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolSettingsViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.tinylog.kotlin.Logger

/**
 * The constructor is private, so instances come only from create, which builds the state flow
 * first; state is therefore never missing when a handler reads state.value.
 */
class InstalledToolMetaViewModelImpl private constructor(
    private val channelId: ChannelId,
    override val state: StateFlow<InstalledToolMetaViewState?>,
    private val toolStateManager: ToolStateManager,
    private val toolSettingsManager: ToolSettingsManager,
    private val environmentDescriptorManager: EnvironmentDescriptorManager,
    private val osIntegrationManager: OSIntegrationManager,
    private val snackbarManager: SnackbarManager,
    private val toolInstallationDialog: ToolInstallationDialog,
    private val i18n: StateFlow<I18n>,
    private val coroutineScope: CoroutineScope
) : InstalledToolMetaViewModel {

    /**
     * Fire-and-forget: the call returns before the setting is stored, and any exception surfaces
     * in the supplied scope rather than to the caller.
     */
    override fun onInstallUpdatesAutomatically(value: Boolean) {
        coroutineScope.launch {
            toolSettingsManager.setAutoUpdate(channelId, value)
        }
    }

    /**
     * The integer is passed to the settings manager unchanged, with no range check here.
     */
    override fun onSelectedUpdateToOption(value: Int) {
        coroutineScope.launch {
            toolSettingsManager.setUpdateToOption(channelId, value)
        }
    }

    override fun onCustomNameChanged(value: String) {
        coroutineScope.launch {
            toolSettingsManager.setCustomName(channelId, value)
        }
    }

    override fun onRunAsAdministratorValueChanged(value: Boolean) {
        coroutineScope.launch {
            toolSettingsManager.setRunAsAdministrator(channelId, value)
        }

    }

    override fun onRunInSplitModeValueChanged(value: Boolean) {
        coroutineScope.launch {
            toolSettingsManager.setRunInSplitMode(channelId, value)
        }

    }

    override fun onShellScriptNameChanged(value: String) {
        coroutineScope.launch {
            toolSettingsManager.setShellLauncherName(channelId, value)
        }

    }

    /**
     * The IDE directories are recomputed from the chosen data location before saving, so the two
     * fields sent on agree even if the UI only changed dataLocation.
     */
    override fun onDataLocationChanged(value: InstalledToolSettingsViewState.IntelliJSettings) {
        onIntellijSettingsChanged(
            value.copy(ideDirectories = value.dataLocation.toIDEDirectories())
        )
    }

    /**
     * Only useDefaultVmOptions, xmx and ideDirectories are stored; a null xmx is sent as an empty
     * string, and dataLocation itself is not passed on.
     */
    override fun onIntellijSettingsChanged(value: InstalledToolSettingsViewState.IntelliJSettings) {
        coroutineScope.launch {
            toolSettingsManager.setIntelliJSettings(channelId, value.useDefaultVmOptions, value.xmx.orEmpty(), value.ideDirectories)
        }
    }

    override fun onKeepUsingVersionToggle(value: Boolean) {
        coroutineScope.launch {
            toolSettingsManager.setKeepUsingVersionToggle(channelId, value)
        }
    }


    /**
     * Unlike the launch-based handlers, this suspends the caller until editing finishes, while
     * running in the view model's scope context.
     */
    override suspend fun openVmOptions() {
        withContext(coroutineScope.coroutineContext) {
            try {
                toolSettingsManager.editVmOptions(channelId)
            } catch (e: Throwable) {
                // Only non-fatal VM options errors are reported to the user
                if (e !is ToolSettingsManager.Companion.VMOptionsError || e.isFatal()) {
                    // Any error that is not a VMOptionsError, or that isFatal reports as fatal,
                    // propagates to the caller unchanged.
                    throw e
                }
                when (e) {
                    is ToolSettingsManager.Companion.VMOptionsError.VMOptionsMissing -> {
                        // The message is translated with the i18n value current at the moment of
                        // failure.
                        val info = snackbarManager.inAppNotification(i18n.value.tr("VMOptions file not found"))
                        snackbarManager.showSnackbar(info)
                    }
                    is ToolSettingsManager.Companion.VMOptionsError.VMOptionsFileNotFound -> {
                        // The missing file's path fills the {{path}} placeholder of the translated
                        // text.
                        val info = snackbarManager.inAppNotification(i18n.value.tr("File {{path}} doesn't exist", "path" to e.path.toString()))
                        snackbarManager.showSnackbar(info)
                    }
                }
            }
        }
    }

    override fun resetAllSettings() {
        coroutineScope.launch {
            toolSettingsManager.resetSettings(channelId)
        }

    }

    /**
     * The dialog is given the result of canUpdate, and the update starts only when showDialog
     * returns true; the check and the dialog both run inside the launched coroutine.
     */
    override fun update() {
        coroutineScope.launch {
            if (toolInstallationDialog.showDialog(toolStateManager.canUpdate(channelId))) {
                toolStateManager.update(channelId)
            }
        }
    }

    override fun cancelUpdate() {
        coroutineScope.launch {
            toolStateManager.cancelInstallOrUpdate(channelId)
        }
    }

    override fun skipUpdate() {
        // The build to skip comes from the current state's footer update item; if the state,
        // footer, what's-new data or update is null, the method returns without launching
        // anything.
        val buildNumber = state.value?.footer?.whatsNewInTool?.update?.distributionId?.buildNumber ?: return

        coroutineScope.launch {
            toolStateManager.skipUpdate(channelId, buildNumber)
        }
    }

    /**
     * Runs in the caller's context, not the view model's scope, and returns the manager's verdict
     * as is.
     */
    override suspend fun canUninstall(): UninstallResult {
        return toolStateManager.canUninstall(channelId)
    }

    override fun uninstall() {
        coroutineScope.launch {
            toolStateManager.uninstall(channelId)
        }
    }

    /**
     * Reads allowLogCollection through withEnvironmentDescriptor, with the lambda evaluated
     * against the descriptor's receiver.
     */
    private suspend fun isLogCollectionAllowed(): Boolean
            = environmentDescriptorManager.withEnvironmentDescriptor { tools.allowLogCollection }

    /**
     * When log collection is not allowed this answers false without asking the settings manager
     * whether logs exist.
     */
    override suspend fun logFileExists(): Boolean =
        withContext(coroutineScope.coroutineContext) {
            if (!isLogCollectionAllowed()) return@withContext false
            toolSettingsManager.logsExist(channelId)
        }

    /**
     * Does nothing when log collection is not allowed; otherwise opens the logs directory or shows
     * a not-found snackbar.
     */
    override suspend fun showLogFiles() {
        withContext(coroutineScope.coroutineContext) {
            if (!isLogCollectionAllowed()) return@withContext
            val logsDirectory = toolSettingsManager.getLogs(channelId)
            if (logsDirectory != null) {
                osIntegrationManager.openPath(logsDirectory)
            } else {
                // The snackbar needs the tool title from the current state, so no message appears
                // when the state is null.
                state.value?.let { snackbarManager.showSnackbar(snackbarManager.toolLogsNotFound(it.title)) }
            }
        }
    }

    companion object {
        /**
         * The state flow is built and fully awaited before the instance exists; coroutineScope is
         * only handed to the instance for later actions.
         */
        suspend fun create(
            channelId: ChannelId,
            toolStateManager: ToolStateManager,
            toolSettingsManager: ToolSettingsManager,
            enterpriseToolboxSettingsProvider: EnterpriseToolboxSettingsProvider,
            environmentDescriptorManager: EnvironmentDescriptorManager,
            osIntegrationManager: OSIntegrationManager,
            snackbarManager: SnackbarManager,
            toolInstallationDialog: ToolInstallationDialog,
            advancedIDEDirectoryManagementEnabledFlow: StateFlow<Boolean>,
            i18n: StateFlow<I18n>,
            coroutineScope: CoroutineScope
        ): InstalledToolMetaViewModel {
            // Goes through the private overload, which takes the arguments in a different order
            // from the public createState.
            val state = createState(
                channelId,
                toolStateManager,
                toolSettingsManager,
                enterpriseToolboxSettingsProvider,
                i18n,
                environmentDescriptorManager,
                advancedIDEDirectoryManagementEnabledFlow
            )

            return InstalledToolMetaViewModelImpl(
                channelId,
                state,
                toolStateManager,
                toolSettingsManager,
                environmentDescriptorManager,
                osIntegrationManager,
                snackbarManager,
                toolInstallationDialog,
                i18n,
                coroutineScope

            )
        }

        /**
         * The enclosing coroutineScope waits for every async lookup; if one lookup throws, the
         * others are cancelled and the exception leaves createState.
         */
        suspend fun createState(
            i18n: StateFlow<I18n>,
            advancedIDEDirectoryManagementEnabledFlow: StateFlow<Boolean>,
            toolStateManager: ToolStateManager,
            channelId: ChannelId,
            toolSettingsManager: ToolSettingsManager,
            enterpriseToolboxSettingsProvider: EnterpriseToolboxSettingsProvider,
            environmentDescriptorManager: EnvironmentDescriptorManager
        ): StateFlow<InstalledToolMetaViewState?> = coroutineScope {
            // start all lookups in parallel before awaiting them
            val installedTool = async {
                // Each async returns a StateFlow, so awaiting gives the flow itself, not a single
                // snapshot.
                installedTool(
                    toolStateManager,
                    channelId
                )
            }
            val settings = async { settings(toolSettingsManager, channelId) }
            val enterpriseToolboxSettings = async { enterpriseToolboxSettings(enterpriseToolboxSettingsProvider) }
            val descriptor = async { descriptor(environmentDescriptorManager) }
            // The six current values are handed to createStateValue; the raw i18n flow is also
            // passed so progress view models can follow later language changes.
            combineStates(
                i18n,
                installedTool.await(),
                settings.await(),
                enterpriseToolboxSettings.await(),
                descriptor.await(),
                advancedIDEDirectoryManagementEnabledFlow
            ) { i18nValue,
                toolState,
                toolSettings,
                enterpriseSettings,
                environmentDescriptor,
                advancedIDEDirectoryManagementEnabled ->
                createStateValue(
                    channelId = channelId,
                    i18n = i18n,
                    i18nValue = i18nValue,
                    toolState = toolState,
                    toolSettings = toolSettings,
                    enterpriseSettings = enterpriseSettings,
                    environmentDescriptor = environmentDescriptor,
                    advancedIDEDirectoryManagementEnabled = advancedIDEDirectoryManagementEnabled
                )
            }
        }

        /**
         * Only reorders the arguments to the public createState; the extra coroutineScope adds
         * nothing beyond the one that function opens.
         */
        private suspend fun createState(
            channelId: ChannelId,
            toolStateManager: ToolStateManager,
            toolSettingsManager: ToolSettingsManager,
            enterpriseToolboxSettingsProvider: EnterpriseToolboxSettingsProvider,
            i18n: StateFlow<I18n>,
            environmentDescriptorManager: EnvironmentDescriptorManager,
            advancedIDEDirectoryManagementEnabledFlow: StateFlow<Boolean>,
        ): StateFlow<InstalledToolMetaViewState?> = coroutineScope {
            // Positional call: the argument order must match the public signature, which differs
            // from this one's parameter order.
            createState(i18n, advancedIDEDirectoryManagementEnabledFlow, toolStateManager, channelId, toolSettingsManager, enterpriseToolboxSettingsProvider, environmentDescriptorManager)
        }
    }
}

/**
 * Maps one snapshot of tool, settings, enterprise and environment data into the screen state, or
 * null when there is nothing installed to show.
 */
private fun createStateValue(
    channelId: ChannelId,
    i18n: StateFlow<I18n>,
    i18nValue: I18n,
    toolState: ToolDescription?,
    toolSettings: ToolSettings?,
    enterpriseSettings: EnterpriseToolboxSettings?,
    environmentDescriptor: EnvironmentDescriptor?,
    advancedIDEDirectoryManagementEnabled: Boolean
): InstalledToolMetaViewState? {
    // A missing description, a tool not marked installed, or missing settings all give null, which
    // the UI receives as the state value.
    if (toolState == null || !toolState.isInstalled || toolSettings == null) {
        Logger.warn("Tool in channel=$channelId is not installed (toolState=$toolState, toolSetting=$toolSettings)")
        return null
    }

    // The same build number feeds the what's-new data, the about section and the top-level build
    // field.
    val buildNumber = toolState.buildNumber

    val installedToolSettingsViewState = InstalledToolSettingsViewState(
        channelId = channelId,
        installLocation = if (environmentDescriptor?.tools?.allowInstallation == false) {
            // Hidden only when the descriptor explicitly forbids installation; a null descriptor
            // or null tools section keeps the location shown, e.g. allowInstallation = null gives
            // a full InstallLocation.
            null
        } else {
            // The error text is set only for the DirectoryIsNotWritable status; every other status
            // leaves errorMessage null.
            InstalledToolSettingsViewState.InstallLocation(
                fullPath = toolSettings.installLocation.fullPath.toString(),
                displayPath = toolSettings.installLocation.displayPath,
                errorMessage = if (toolState.changeOptions.status == ChangeOptions.Status.DirectoryIsNotWritable)
                    i18nValue.tr("The specified directory is not writable. Tool updates are disabled. [url]https://jb.gg/toolbox-app-tool-directory-permissions|Learn more[/url]")
                else null,
                displayShowButton = true
            )
        },
        updateMetadata = if (environmentDescriptor?.tools?.allowUpdate == false) {
            // Same rule as installLocation: update metadata disappears only when allowUpdate is
            // explicitly false.
            null
        } else {
            // readyToUpdate comes from the tool's change options, while the other fields copy the
            // stored settings.
            InstalledToolSettingsViewState.UpdateMetadata(
                installUpdatesAutomatically = LockableValue(
                    toolSettings.installUpdateAutomatically.value,
                    toolSettings.installUpdateAutomatically.isLocked
                ),
                updateToOptions = toolSettings.updateToOptions.map {
                    // Options are copied one to one, keeping their order values, so the list
                    // length matches toolSettings.updateToOptions.
                    InstalledToolSettingsViewState.UpdateOption(
                        order = it.order,
                        text = it.text,
                        description = it.description,
                        warning = it.warning,
                        avoidBetterQualities = it.avoidBetterQualities
                    )
                },
                selectedUpdateToOption = toolSettings.selectedUpdateToOption,
                keepUsingVersionToggle = toolSettings.keepUsingVersionToggle,
                keepUsingVersionName = toolSettings.keepUsingVersionName,
                readyToUpdate = toolState.changeOptions.isReadyToApply
            )
        },
        configurationSection = InstalledToolSettingsViewState.ConfigurationSection(
            displayName = toolSettings.customName,
            runAsAdmin = toolState.runAsMode.let { if (it == null) null else it == RunAsMode.RunAsAdministrator },
            runInSplitMode = toolSettings.runInSplitMode,
            intellijSettings = toolSettings.intelliJOptions?.let {
                // The section exists only when the settings carry IntelliJ options; otherwise
                // intellijSettings is null.
                InstalledToolSettingsViewState.IntelliJSettings(
                    defaultSettingsLocation = it.defaultSettingsLocation,
                    useDefaultVmOptions = it.useDefaultVmOptions,
                    xmx = it.xmx,
                    defaultXmx = it.defaultXmx ?: "",
                    dataLocation = it.ideDirectories.getDataLocation(),
                    ideDirectories = it.ideDirectories,
                    reasonForNoCustomVmOptions = it.reasonForNoCustomVmOptions?.localize(i18nValue),
                    reasonForNoSharedVmOptions = if (toolState.isUnmanaged &&
                        enterpriseSettings?.allowUnmanagedIdeInstallation?.value == true
                    ) {
                        i18nValue.tr("An unmanaged tool cannot share VM options with other tool instances")
                    } else {
                        null
                    },
                    advancedIDEDirectoryManagementEnabled = advancedIDEDirectoryManagementEnabled,
                )
            },
            resetAllSettingsToolName = toolState.toolNameWithoutVersion(toolSettings),
            shellScript = toolSettings.shellLauncher?.let {
                // Present only when the settings define a shell launcher.
                InstalledToolSettingsViewState.ShellScript(
                    name = it.name,
                    defaultName = it.defaultName
                )
            },
        ),
        uninstallationAllowed = !(environmentDescriptor?.tools?.allowUninstallation == false),
        isIdle = toolState.state.isIdle
    )

    // A null update item means no footer and no what's-new link in the footer.
    val updateItem = InstalledToolViewState.UpdateItem.from(toolState)
    // Built once and reused by the about section (only when whatsNewAvailable) and by the footer.
    val whatsNewInTool = InstalledToolViewState.WhatsNewInToolViewState(
        toolState.toolId,
        toolState.toolName,
        channelId,
        toolState.versionName,
        buildNumber,
        updateItem
    )

    return InstalledToolMetaViewState(
        channelId = channelId,
        applicationType = toolState.toolId,
        build = buildNumber,
        title = toolState.toolNameWithoutVersion(toolSettings),
        settings = installedToolSettingsViewState,
        about = InstalledToolAboutViewState(
            toolId = toolState.toolId,
            channelId = channelId,
            toolName = toolState.toolName,
            icon = toolState.icon,
            versionName = toolState.versionName,
            buildNumber = buildNumber,
            links = toolState.additionalLinks.map {
                // Each additional link is converted with the current translations.
                it.toToolLink(
                    toolId = toolState.toolId,
                    i18n = i18nValue
                )
            },
            otherVersionsAreAvailable = toolState.otherVersionsAreAvailable,
            whatsNewInTool = if (toolState.whatsNewAvailable) whatsNewInTool else null
        ),
        footer = updateItem?.let { update ->
            ToolUpdateFooterViewState(
                whatsNewInTool = whatsNewInTool,
                installProgress = InstallProgressViewState(
                    title = toolState.state.displayNameStateFlow(
                        i18nValue,
                    ),
                    actionProgress = ((toolState.state as? ToolDescription.Companion.State.Updating)?.progressState)?.let {
                        // A progress view model exists only while the state is Updating and
                        // carries a progress state; any other state gives null.
                        ActionProgressViewModelImpl(
                            actionProgress = it,
                            i18nState = i18n,
                        )
                    },
                ),
                displayWhatsNewLink = update.whatsNew != null,
                displayProgress = !toolState.state.isIdle &&
                        !toolState.state.isUninstalling &&
                        !toolState.state.isApplyingConfigurator
            )
        },
        displayFooter = updateItem?.run {
            isReadyToApply ||
                    (!toolState.state.isIdle && !toolState.state.isUninstalling)
        } == true
    )
}

/**
 * The tool installed in the channel, or null once it is gone.
 */
private suspend fun installedTool(toolStateManager: ToolStateManager, channelId: ChannelId): StateFlow<ToolDescription?> =
    toolStateManager.getOrderedTools().mapState { tools -> tools.firstOrNull { it.first == channelId }?.second }

/**
 * The flow's value is null when no settings exist for the channel, which createStateValue turns
 * into a null state.
 */
private suspend fun settings(toolSettingsManager: ToolSettingsManager, channelId: ChannelId): StateFlow<ToolSettings?> =
    toolSettingsManager.getSettings(channelId)

/**
 * Not suspending; it hands back the provider's existing flow, which createState still wraps in
 * async like the other lookups.
 */
private fun enterpriseToolboxSettings(provider: EnterpriseToolboxSettingsProvider): StateFlow<EnterpriseToolboxSettings?> =
    provider.settings

/**
 * A null descriptor value makes every allow* check in createStateValue fall back to allowing the
 * action.
 */
private suspend fun descriptor(environmentDescriptorManager: EnvironmentDescriptorManager): StateFlow<EnvironmentDescriptor?> =
    environmentDescriptorManager.getEnvironmentDescriptor()
