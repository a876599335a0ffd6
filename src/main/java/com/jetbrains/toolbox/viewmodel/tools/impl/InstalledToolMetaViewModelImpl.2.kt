package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.common.isFatal
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.environment.EnvironmentDescriptorManager
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.tools.ToolSettingsManager
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.toIDEDirectories
import com.jetbrains.toolbox.viewmodel.gateway.ToolInstallationDialog
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolSettingsViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Every action is keyed by channelId. Most actions are launched in coroutineScope and return at
 * once, so their failures reach that scope, not the caller. The private constructor forces callers
 * through create, which builds the state flow first.
 */
class InstalledToolMetaViewModelImpl private constructor(
    private val channelId: String,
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

    override fun onInstallUpdatesAutomatically(value: Boolean) {
        coroutineScope.launch {
            toolSettingsManager.setAutoUpdate(channelId, value)
        }
    }

    override fun onSelectedUpdateToOption(value: Int) {
        coroutineScope.launch {
            toolSettingsManager.setUpdateToOption(channelId, value)
        }
    }

    override fun onCustomNameChanged(value: String?) {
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

    override fun onDataLocationChanged(value: InstalledToolSettingsViewState.IntelliJSettings) {
        // Only ideDirectories is saved downstream, so it is rebuilt from the newly chosen
        // dataLocation first. Otherwise the new location would be dropped.
        onIntellijSettingsChanged(
            value.copy(ideDirectories = value.dataLocation.toIDEDirectories())
        )
    }

    override fun onIntellijSettingsChanged(value: InstalledToolSettingsViewState.IntelliJSettings) {
        coroutineScope.launch {
            // Only these three fields are stored; the other fields of IntelliJSettings are ignored
            // here.
            toolSettingsManager.setIntelliJSettings(channelId, value.useDefaultVmOptions, value.xmx, value.ideDirectories)
        }
    }

    override fun onKeepUsingVersionToggle(value: Boolean) {
        coroutineScope.launch {
            toolSettingsManager.setKeepUsingVersionToggle(channelId, value)
        }
    }


    override suspend fun openVmOptions() {
        // Runs in the view model scope's context, so it uses that scope's dispatcher and job,
        // while still making the caller wait until the block finishes.
        withContext(coroutineScope.coroutineContext) {
            try {
                toolSettingsManager.editVmOptions(channelId)
            } catch (e: Throwable) {
                // Only non-fatal VM options errors are reported to the user
                if (e !is ToolSettingsManager.Companion.VMOptionsError || e.isFatal) {
                    // Everything that is not a non-fatal VMOptionsError is rethrown, including
                    // CancellationException, so cancellation and fatal errors still propagate.
                    throw e
                }
                // This when has no else branch, so a VMOptionsError subtype not listed here is
                // caught without showing a snackbar.
                when (e) {
                    is ToolSettingsManager.Companion.VMOptionsError.VMOptionsMissing -> {
                        val info = snackbarManager.inAppNotification(i18n.value.tr("VMOptions file not found"))
                        snackbarManager.showSnackbar(info)
                    }
                    is ToolSettingsManager.Companion.VMOptionsError.VMOptionsFileNotFound -> {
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

    override fun update() {
        coroutineScope.launch {
            // The dialog gets the canUpdate result. The update starts only if the dialog returns
            // true.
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
        // The build number is read when the user clicks, from the current state. If there is no
        // state or no pending update, nothing is launched.
        val buildNumber = state.value?.footer?.whatsNewInTool?.update?.distributionId?.buildNumber ?: return

        coroutineScope.launch {
            toolStateManager.skipUpdate(channelId, buildNumber)
        }
    }

    /**
     * Unlike the other actions, this runs in the caller's coroutine context.
     */
    override suspend fun canUninstall(): UninstallResult {
        return toolStateManager.canUninstall(channelId)
    }

    override fun uninstall() {
        coroutineScope.launch {
            toolStateManager.uninstall(channelId)
        }
    }

    private suspend fun isLogCollectionAllowed(): Boolean
            = environmentDescriptorManager.withEnvironmentDescriptor { it.tools.allowLogCollection }

    override suspend fun logFileExists(): Boolean =
        withContext(coroutineScope.coroutineContext) {
            // When the environment descriptor disallows log collection, this reports no logs
            // whatever is on disk.
            if (!isLogCollectionAllowed()) return@withContext false
            toolSettingsManager.logsExist(channelId)
        }

    override suspend fun showLogFiles() {
        withContext(coroutineScope.coroutineContext) {
            // A disallowed log collection returns quietly, with no snackbar.
            if (!isLogCollectionAllowed()) return@withContext
            val logsDirectory = toolSettingsManager.getLogs(channelId)
            if (logsDirectory != null) {
                osIntegrationManager.openPath(logsDirectory)
            } else {
                // The "logs not found" snackbar needs the tool title, so it is skipped while state
                // is still null.
                state.value?.let { snackbarManager.showSnackbar(snackbarManager.toolLogsNotFound(it.title)) }
            }
        }
    }

    companion object {
        suspend fun create(
            channelId: String,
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

        private suspend fun createState(
            channelId: String,
            toolStateManager: ToolStateManager,
            toolSettingsManager: ToolSettingsManager,
            enterpriseToolboxSettingsProvider: EnterpriseToolboxSettingsProvider,
            i18n: StateFlow<I18n>,
            environmentDescriptorManager: EnvironmentDescriptorManager,
            advancedIDEDirectoryManagementEnabledFlow: StateFlow<Boolean>,
        ): StateFlow<InstalledToolMetaViewState?> = coroutineScope {
            // coroutineScope returns only after every child coroutine started inside it has
            // finished.
            createState(i18n, advancedIDEDirectoryManagementEnabledFlow, toolStateManager, channelId, toolSettingsManager, enterpriseToolboxSettingsProvider, environmentDescriptorManager)
        }
    }
}
