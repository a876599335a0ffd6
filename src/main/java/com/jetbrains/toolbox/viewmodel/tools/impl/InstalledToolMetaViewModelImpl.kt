package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettings
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.environment.EnvironmentDescriptorManager
import com.jetbrains.toolbox.environment.model.EnvironmentDescriptor
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.tools.ToolSettings
import com.jetbrains.toolbox.tools.ToolSettingsManager
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.tools.model.getDataLocation
import com.jetbrains.toolbox.viewmodel.displayNameStateFlow
import com.jetbrains.toolbox.viewmodel.InstallProgressViewState
import com.jetbrains.toolbox.viewmodel.ToolUpdateFooterViewState
import com.jetbrains.toolbox.viewmodel.toToolLink
import com.jetbrains.toolbox.viewmodel.progress.impl.ActionProgressViewModelImpl
import com.jetbrains.toolbox.viewmodel.settings.LockableValue
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolAboutViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolSettingsViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.StateFlow

import org.tinylog.kotlin.Logger

/**
 * Holds one channel's installed-tool screen state; the flow's value is null whenever the tool is
 * not installed or has no settings.
 */
class InstalledToolMetaViewModelImpl(
    override val installedToolViewState: StateFlow<InstalledToolMetaViewState?>,
) : InstalledToolMetaViewModel {

    companion object {
        /**
         * Resolves the per-channel sources, then derives a state that is recomputed whenever any
         * input flow emits.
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
                installedTool(
                    toolStateManager,
                    channelId
                )
            }
            val settings = async { settings(toolSettingsManager, channelId) }
            val enterpriseToolboxSettings = async { enterpriseToolboxSettings(enterpriseToolboxSettingsProvider) }
            val descriptor = async { descriptor(environmentDescriptorManager) }
            // coroutineScope returns only after every lookup finishes; if one throws, the others
            // are cancelled and the failure propagates out of createState.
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
    }
}

/**
 * Pure mapping of one snapshot of inputs; the i18n flow is passed beside its current value because
 * the progress view model takes the flow itself.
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
    // An uninstalled, missing or settings-less tool yields a null state instead of an error, so
    // the screen can render as empty.
    if (toolState == null || !toolState.isInstalled || toolSettings == null) {
        Logger.warn("Tool in channel=$channelId is not installed (toolState=$toolState, toolSetting=$toolSettings)")
        return null
    }

    val buildNumber = toolState.buildNumber

    val installedToolSettingsViewState = InstalledToolSettingsViewState(
        channelId = channelId,
        installLocation = if (environmentDescriptor?.tools?.allowInstallation == false) {
            null
        } else {
            InstalledToolSettingsViewState.InstallLocation(
                fullPath = toolSettings.installLocation.fullPath.toString(),
                displayPath = toolSettings.installLocation.displayPath,
                readonlyErrorMessage = if (toolState.changeOptions.status == ChangeOptions.Status.DirectoryIsNotWritable)
                    i18nValue.tr("The specified directory is not writable. Tool updates are disabled. [url]https://jb.gg/toolbox-app-tool-directory-permissions|Learn more[/url]")
                else null,
                showSystemDialogSafely = true
            )
        },
        updateMetadata = if (environmentDescriptor?.tools?.allowUpdate == false) {
            null
        } else {
            InstalledToolSettingsViewState.UpdateMetadata(
                installUpdateAutomatically = LockableValue(
                    toolSettings.installUpdateAutomatically.value,
                    toolSettings.installUpdateAutomatically.isLocked
                ),
                updateToOptions = toolSettings.updateToOptions.map {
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
                readyToApply = toolState.changeOptions.isReadyToApply
            )
        },
        config = InstalledToolSettingsViewState.ConfigurationSection(
            customName = toolSettings.customName,
            isRunAsAdminFlagEnabled = toolState.runAsMode.let { if (it == null) null else it == RunAsMode.RunAsAdministrator },
            runInSplitMode = toolSettings.runInSplitMode,
            intelliJSettings = toolSettings.intelliJOptions?.let {
                InstalledToolSettingsViewState.IntelliJSettings(
                    defaultSettingsLocation = it.defaultSettingsLocation,
                    useDefaultVmOptions = it.useDefaultVmOptions,
                    customVmOptions = it.xmx,
                    defaultVmOptions = it.defaultXmx ?: "",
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
            toolName = toolState.toolNameWithoutVersion(toolSettings),
            shellScript = toolSettings.shellLauncher?.let {
                InstalledToolSettingsViewState.ShellScript(
                    currentScript = it.name,
                    defaultScript = it.defaultName
                )
            },
        ),
        canUninstall = !(environmentDescriptor?.tools?.allowUninstallation == false),
        isIdle = toolState.state.isIdle
    )

    val updateItem = InstalledToolViewState.UpdateItem.from(toolState)
    // Built once and shared by the about view and the update footer.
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
        toolName = toolState.toolId,
        buildNumber = buildNumber,
        displayName = toolState.toolNameWithoutVersion(toolSettings),
        installedToolSettings = installedToolSettingsViewState,
        installedToolAboutViewState = InstalledToolAboutViewState(
            productCode = toolState.toolId,
            channelId = channelId,
            productName = toolState.toolName,
            logo = toolState.icon,
            version = toolState.versionName,
            buildNumber = buildNumber,
            productOverviewLinks = toolState.additionalLinks.map {
                it.toToolLink(
                    toolId = toolState.toolId,
                    i18nValue = i18nValue
                )
            },
            showOlderVersionsDialog = toolState.otherVersionsAreAvailable,
            toolReleaseNotesInfo = if (toolState.whatsNewAvailable) whatsNewInTool else null
        ),
        installProgressViewState = updateItem?.let { update ->
            ToolUpdateFooterViewState(
                whatsNewInTool = whatsNewInTool,
                state = InstallProgressViewState(
                    displayNameStateFlow = toolState.state.displayNameStateFlow(
                        i18nValue,
                    ),
                    progressViewModel = ((toolState.state as? ToolDescription.Companion.State.Updating)?.progressState)?.let {
                        ActionProgressViewModelImpl(
                            progressState = it,
                            i18n = i18n,
                        )
                    },
                ),
                showReleaseNotes = update.whatsNew != null,
                showProgress = !toolState.state.isIdle &&
                        !toolState.state.isUninstalling &&
                        !toolState.state.isApplyingConfigurator
            )
        },
        showUpdateFooter = updateItem?.run {
            isReadyToApply ||
                    (!toolState.state.isIdle && !toolState.state.isUninstalling)
        } == true
    )
}
