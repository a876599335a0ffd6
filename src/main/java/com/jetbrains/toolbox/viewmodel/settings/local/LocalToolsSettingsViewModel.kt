/*
 * Combines the settings, the locked settings, disk usage and its cleaning status, the tool model
 * and an environment descriptor into the Tools state. The descriptor loads asynchronously and
 * starts as null, which allows both update and installation. Option changes are written through
 * settingsManager.updateSettings. Location changes are validated first, and the location now in
 * force is returned. Navigation, cleaning and the disk-usage refresh all run as coroutines in the
 * given scope without being awaited.
 */
package com.jetbrains.toolbox.viewmodel.settings.local

import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.createFromSuspending
import com.jetbrains.toolbox.common.io.FileSize
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.diskUsage.DiskUsageManager
import com.jetbrains.toolbox.environment.EnvironmentDescriptorManager
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.manager.tool.hasFrontendTools
import com.jetbrains.toolbox.settings.LockedSetting
import com.jetbrains.toolbox.settings.LockedSettingsProvider
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.withNewInstallDirectoryForTools
import com.jetbrains.toolbox.shell.ShellLaunchersDirectoryManager
import com.jetbrains.toolbox.shell.model.ShellLaunchersDirectoryValidationResults
import com.jetbrains.toolbox.util.getApplicationInstallPath
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.viewmodel.settings.LockableValue
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okio.FileSystem
import okio.Path.Companion.toPath

/**
 * The Tools tab of the local settings: update and integration options for installed tools, their
 * install and shell-script locations, and the disk they use (download cache, backups, leftover
 * IDE folders).
 */
internal class LocalToolsSettingsViewModel(
    private val settingsManager: SettingsManager,
    lockedSettingsProvider: LockedSettingsProvider,
    private val diskUsageManager: DiskUsageManager,
    private val toolManager: ToolManager,
    private val shellLaunchersDirectoryManager: ShellLaunchersDirectoryManager,
    environmentDescriptorManager: EnvironmentDescriptorManager,
    private val uiGlobalState: UIGlobalState,
    private val statisticsManager: StatisticsManager,
    private val i18nManager: I18nManager,
    private val os: OS.Type,
    private val coroutineScope: CoroutineScope,
) : SettingsViewModel.Tools {

    /**
     * Declared before state, so the disk-usage refresh is scheduled once per instance before the
     * state is built.
     */
    init {
        coroutineScope.launch { diskUsageManager.update(false) }
    }

    /**
     * The tool model is passed in only to trigger a recompute, because hasFrontendTools reads the
     * tool manager directly.
     */
    override val state: StateFlow<SettingsViewState.Tools> = combineStates(
        settingsManager.settings,
        lockedSettingsProvider.lockedSettings,
        diskUsageManager.state,
        diskUsageManager.status,
        toolManager.model,
        coroutineScope.createFromSuspending(null) { environmentDescriptorManager.getEnvironmentDescriptor() },
    ) { settings, lockedSettings, diskUsage, status, _, environmentDescriptor ->
        val allowUpdate = environmentDescriptor?.tools?.allowUpdate ?: true
        // An environment that forbids installation hides the install location, just as a ban on
        // updates hides auto-update.
        val allowInstallation = environmentDescriptor?.tools?.allowInstallation ?: true
        // Non-null only while a cleaning is running; its target tells which button shows progress.
        val cleaning = status as? DiskUsageManager.Status.Cleaning
        // A cache that has not been measured counts as 0 bytes and so as empty.
        val downloadCacheSize = diskUsage.downloadCache?.size ?: FileSize(0)
        // Each field made null by takeIf is a section the screen hides.
        SettingsViewState.Tools(
            updateAllAutomatically = LockableValue(
                settings.tools.updateAllAutomatically,
                LockedSetting.InstallUpdatesAutomatically in lockedSettings,
            ).takeIf { allowUpdate },
            createStartMenuShortcuts = settings.tools.createStartMenuShortcuts.takeIf { os == OS.Type.Windows },
            createFileAssociations = settings.tools.createFileAssociations.takeIf { os == OS.Type.Windows },
            generateShellScripts = settings.shellScripts.enabled,
            // Instant rollback is an option of remote environments only.
            instantRollback = null,
            diskUsage = SettingsViewState.DiskUsage(
                cleaningDownloadCache = cleaning?.target == DiskUsageManager.Status.Cleaning.Target.DOWNLOAD_CACHE,
                removingPreviousVersions = cleaning?.target == DiskUsageManager.Status.Cleaning.Target.BACKUP_DIRECTORIES,
                hasLeftovers = diskUsage.leftoverIDEDirectories.knownDirectoryPaths().isNotEmpty(),
                leftoversSize = diskUsage.leftoverIDEDirectories.totalFileSize,
                downloadCacheSize = downloadCacheSize,
                isDownloadCacheEmpty = downloadCacheSize.bytes == 0L,
                backupsSize = diskUsage.backups.totalFileSize,
            ),
            installLocation = SettingsViewState.Location(
                settings.getApplicationInstallPath().toString(),
                StandardPaths.userInstallPath.toString(),
            ).takeIf { allowInstallation },
            filePickerAvailable = true,
            shellLaunchersLocation = SettingsViewState.Location(
                settings.shellScripts.location ?: shellLaunchersDirectoryManager.launchersDirectoryDisplayPath,
                shellLaunchersDirectoryManager.defaultDirectory.toString(),
            ).takeIf { settings.shellScripts.enabled },
            hasFrontendTools = toolManager.hasFrontendTools(),
        )
    }

    /**
     * Navigation goes through the global UI event handler, launched and not awaited.
     */
    override fun navigateToLeftoverIDEDirectories() {
        coroutineScope.launch { uiGlobalState.processEvent(UIEvent.OpenLeftoversIDEDirectories()) }
    }

    override fun navigateToFrontendToolsCleanup() {
        coroutineScope.launch { uiGlobalState.processEvent(UIEvent.OpenFrontendToolsCleanup) }
    }

    override fun onSectionExpand(generator: FusEnums.UIGenerator) {
        logSettingsAction(FusEnums.UIAction.EXPAND_SECTION, generator)
    }

    override fun onUpdateAllAutomaticallyChange(enabled: Boolean) {
        settingsManager.updateSettings { it.copy(tools = it.tools.copy(updateAllAutomatically = enabled)) }
    }

    override fun onCreateStartMenuShortcutsChange(enabled: Boolean) {
        settingsManager.updateSettings { it.copy(tools = it.tools.copy(createStartMenuShortcuts = enabled)) }
    }

    override fun onCreateFileAssociationChange(enabled: Boolean) {
        settingsManager.updateSettings { it.copy(tools = it.tools.copy(createFileAssociations = enabled)) }
    }

    override fun onGenerateShellScriptsChange(enabled: Boolean) {
        settingsManager.updateSettings { it.copy(shellScripts = it.shellScripts.copy(enabled = enabled)) }
    }

    /**
     * Does nothing, because instantRollback is always null here.
     */
    override fun onInstantRollbackChange(enabled: Boolean) = Unit

    /**
     * Sets the location new tools install into (installed ones stay where they are) and returns the location now in the settings.
     */
    override fun onInstallLocationChange(location: String): String {
        // An invalid location leaves the settings unchanged. The current path is still returned,
        // so the field reverts to it.
        if (validateInstallLocation(location) == null) {
            settingsManager.updateSettings { it.withNewInstallDirectoryForTools(location) }
            // The tool manager gets the path resolved from the settings just written, not the raw
            // input.
            toolManager.changeInstallationDirectory(settingsManager.settings.value.getApplicationInstallPath())
        }
        return settingsManager.settings.value.getApplicationInstallPath().toString()
    }

    override fun onShellLaunchersLocationChange(location: String): String {
        // Only blocking errors stop the change; non-blocking warnings let it through.
        if (validateShellScriptsLocation(location) == null) {
            settingsManager.updateSettings { it.copy(shellScripts = it.shellScripts.copy(location = location)) }
        }
        // Returns the location in force, or the manager's display path when none is set.
        return settingsManager.settings.value.shellScripts.location ?: shellLaunchersDirectoryManager.launchersDirectoryDisplayPath
    }

    /**
     * Null when the folder can take the tools; otherwise the reason, in the current language.
     */
    override fun validateInstallLocation(location: String): String? {
        // Blank or whitespace-only input is reported as missing; other input is trimmed before the
        // check.
        val path = location.trim().takeIf { it.isNotEmpty() }?.toPath()
            ?: return ShellLaunchersDirectoryValidationResults.NotExists.message.localize(i18nManager.state.value)
        // metadataOrNull returns null when nothing exists at the path.
        val metadata = FileSystem.SYSTEM.metadataOrNull(path)
        val error = when {
            metadata == null -> null // created by the next install
            !metadata.isDirectory -> ShellLaunchersDirectoryValidationResults.NotDirectory
            // Checked only for an existing directory, through java.io.File.canWrite.
            !path.toFile().canWrite() -> ShellLaunchersDirectoryValidationResults.NotWritable
            else -> null
        }
        // A null error means the location is accepted.
        return error?.message?.localize(i18nManager.state.value)
    }

    /**
     * runBlocking blocks the calling thread until the manager's check finishes.
     */
    override fun validateShellScriptsLocation(location: String): String? = runBlocking {
        (shellLaunchersDirectoryManager.validateDirectory(location) as? ShellLaunchersDirectoryValidationResults.Error)
            ?.takeIf { it.isBlocking }
            ?.message?.localize(i18nManager.state.value)
    }

    override fun cleanBackups() {
        // force = true is passed on to the manager for this user-started cleanup; it runs in the
        // background.
        coroutineScope.launch { diskUsageManager.cleanUpBackups(force = true) }
    }

    override fun cleanDownloadCache() {
        coroutineScope.launch { diskUsageManager.cleanUpDownloadCache(force = true) }
    }

    private fun logSettingsAction(action: FusEnums.UIAction, generator: FusEnums.UIGenerator) {
        statisticsManager.logger.log(Fus.Counters.UI.selfSettings, action, generator)
    }
}
