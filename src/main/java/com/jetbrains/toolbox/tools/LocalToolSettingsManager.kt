/*
 * Turns the tool manager's channel model into settings views and applies edits back to channels.
 * Reads are StateFlows derived from the model, the enabled tools and the locked settings, so a
 * view is recomputed whenever one of those changes. Writes copy the channel through
 * tools.changeChannelSettings, and the ones that touch the update filter then call tools.refresh.
 * Writes that need the installed tool look it up with toolInstance and return without change when
 * the channel holds none.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.feed.ApplicationQuality
import com.jetbrains.toolbox.fleet.FleetDirectoriesPathResolver
import com.jetbrains.toolbox.getExpanded
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.intellij.IntelliJChannelExtension
import com.jetbrains.toolbox.intellij.IntelliJSettingsUpdater
import com.jetbrains.toolbox.intellij.IntelliJSplitModeHelper
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.intellij.intellij
import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsSynchronizer
import com.jetbrains.toolbox.intellij.vmoptions.vmoptionsPath
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.LockedSetting
import com.jetbrains.toolbox.settings.LockedSettingsProvider
import com.jetbrains.toolbox.shell.model.ShellLauncherChannelExtension
import com.jetbrains.toolbox.shell.model.shellLauncher
import com.jetbrains.toolbox.shell.model.shellLauncherName
import com.jetbrains.toolbox.tools.ToolSettingsManager.Companion.VMOptionsError
import com.jetbrains.toolbox.tools.WellKnownApplications.isVSCodeType
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.IDEDirectories
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import kotlinx.coroutines.flow.StateFlow
import okio.FileSystem
import okio.Path

/**
 * The settings of the tools installed on this machine, read from and written to their channels.
 */
internal class LocalToolSettingsManager(
    private val enabledTools: StateFlow<AvailableTools>,
    private val tools: ToolManager,
    private val splitModeHelper: IntelliJSplitModeHelper,
    private val lockedSettingsProvider: LockedSettingsProvider,
    private val osIntegrationManager: OSIntegrationManager,
    private val vmOptionsSynchronizer: VmOptionsSynchronizer,
    private val intelliJSettingsUpdater: IntelliJSettingsUpdater,
    private val intellijDirectoriesPathResolver: IntellijDirectoriesPathResolver,
    private val fleetDirectoriesPathResolver: FleetDirectoriesPathResolver,
    private val vsCodePaths: VSCodePaths,
    private val fileSystem: FileSystem,
) : ToolSettingsManager {

    /**
     * Covers every channel in the model and is recomputed on each model change. Only the custom
     * name and the split-mode state are taken.
     */
    override suspend fun getCompactSettings(): StateFlow<Map<ChannelId, CompactToolSettings>> =
        tools.model.mapState { model ->
            model.mapValues { (_, state) ->
                CompactToolSettings(state.channel.customName, splitModeHelper.getSplitModeState(state.channel, state.tool))
            }
        }

    /**
     * Emits null when the channel is missing or holds no installed tool.
     */
    override suspend fun getSettings(channelId: ChannelId): StateFlow<ToolSettings?> =
        combineStates(tools.model, enabledTools, lockedSettingsProvider.lockedSettings) { model, available, locked ->
            (model[channelId] as? ChannelState.HoldsInstalledTool)?.let { toSettings(it.channel, it.tool, available, locked) }
        }

    private fun toSettings(channel: Channel, tool: InstalledTool, available: AvailableTools, locked: Collection<LockedSetting>): ToolSettings {
        // Never empty, because the channel's own quality is always added, so qualities.first()
        // below always has an element.
        val qualities = updateQualities(channel, tool, available)
        val filter = channel.updateFilter
        // A setting is locked when its LockedSetting is in the locked collection.
        // keepUsingVersionName falls back to the installed tool's major version when the filter
        // pins none.
        return ToolSettings(
            title = displayNameWithVersion(channel, tool),
            installUpdateAutomatically = LockableValue(channel.autoUpdate, LockedSetting.InstallUpdatesAutomatically in locked),
            customName = channel.customName,
            updateToOptions = qualities.map {
                // Every option less stable than the first gets a warning. For example, orders 0, 2
                // and 5 give warnings on 2 and 5 only.
                UpdateOption(it.order, it.name, it.description, warning = it.order > qualities.first().order, it.avoidBetterQualities)
            },
            selectedUpdateToOption = filter.quality.order,
            keepUsingVersionToggle = filter.majorVersion != null,
            keepUsingVersionName = (filter.majorVersion ?: tool.majorVersion)?.name,
            installLocation = InstallLocation(channel.installationDirectory, channel.installationDirectory.toString()),
            runInSplitMode = splitModeHelper.getSplitModeState(channel, tool),
            intelliJOptions = channel.intellij?.let {
                // Built only for channels with an IntelliJ extension. The default settings
                // location and default Xmx come from the installed tool's extension and may be
                // null.
                IntelliJOptions(
                    defaultSettingsLocation = tool.intellijExtension?.defaultConfigDirectories?.config?.getExpanded(),
                    ideDirectories = it.ideDirectories,
                    useDefaultVmOptions = it.defaultVmOptionsLocation,
                    xmx = it.xmx,
                    defaultXmx = tool.intellijExtension?.defaultXmx,
                    reasonForNoCustomVmOptions = null,
                )
            },
            shellLauncher = tool.shellLauncher?.let { ShellScript(channel.shellLauncherName, it.name) },
        )
    }

    /**
     * The qualities the tool's feed versions come in (release, EAP ...), most stable first, with the channel's own.
     */
    private fun updateQualities(channel: Channel, tool: InstalledTool, available: AvailableTools): List<ApplicationQuality> =
        (available.tools[tool.toolId]?.versions.orEmpty().map { it.version.quality } + channel.updateFilter.quality)
            .distinctBy { it.order }
            .sortedBy { it.order }

    /**
     * Reads the model's current value, not a flow, so callers act on a snapshot. Returns null
     * unless the channel holds an installed tool.
     */
    private fun toolInstance(channelId: ChannelId): ToolInstance? =
        (tools.model.value[channelId] as? ChannelState.HoldsInstalledTool)?.let { ToolInstance(it.channel, it.tool) }

    /**
     * False when there is no instance or no logs directory on disk.
     */
    override suspend fun logsExist(channelId: ChannelId): Boolean =
        getLogs(channelId)?.let { fileSystem.exists(it) } == true

    override suspend fun getLogs(channelId: ChannelId): Path? {
        val instance = toolInstance(channelId) ?: return null
        val toolId = instance.tool.toolId
        // Fleet is matched first by its id, then any VS Code-type tool; every other tool goes to
        // the IntelliJ resolver.
        val logs = when {
            toolId == WellKnownApplications.fleet -> fleetDirectoriesPathResolver.resolveLogsDirectoryPath(instance)
            toolId.isVSCodeType() -> vsCodePaths.resolveLogsDirectoryPath(instance)
            else -> intellijDirectoriesPathResolver.resolveLogsDirectoryPath(instance)
        }
        // A resolved directory that doesn't exist gives null, just as a channel without an
        // instance does.
        return logs?.takeIf { fileSystem.exists(it) }
    }

    override suspend fun resetSettings(channelId: ChannelId) = tools.resetSettings(channelId)

    /**
     * Like the other direct writes, this goes to the tool manager without looking for an installed
     * tool.
     */
    override suspend fun setAutoUpdate(channelId: ChannelId, autoUpdate: Boolean) =
        tools.changeChannelSettings(channelId) { it.copy(autoUpdate = autoUpdate) }

    /**
     * A blank name clears the custom name: "  " is stored as null.
     */
    override suspend fun setCustomName(channelId: ChannelId, customName: String) =
        tools.changeChannelSettings(channelId) { it.copy(customName = customName.ifBlank { null }) }

    /**
     * option is an order value from updateToOptions, not a list index. An order that is not among
     * the current qualities is ignored.
     */
    override suspend fun setUpdateToOption(channelId: ChannelId, option: Int) {
        val instance = toolInstance(channelId) ?: return
        // Uses the same computation as the settings view, run against the enabled tools' current
        // value.
        val quality = updateQualities(instance.channel, instance.tool, enabledTools.value).firstOrNull { it.order == option } ?: return
        tools.changeChannelSettings(channelId) { it.copy(updateFilter = it.updateFilter.copy(quality = quality)) }
        // The refresh comes after the filter is stored, so it runs with the new quality.
        tools.refresh(channelId)
    }

    override suspend fun setRunAsAdministrator(channelId: ChannelId, runAsAdministrator: Boolean) =
        tools.changeChannelSettings(channelId) { it.copy(runAsAdministrator = runAsAdministrator) }

    override suspend fun setRunInSplitMode(channelId: ChannelId, runInSplitMode: Boolean) =
        tools.changeChannelSettings(channelId) { splitModeHelper.setSplitModeState(it, runInSplitMode) }

    override suspend fun setKeepUsingVersionToggle(channelId: ChannelId, keepUsingVersionToggle: Boolean) {
        val instance = toolInstance(channelId) ?: return
        // Turning the toggle on pins the filter to the installed tool's major version, which may
        // itself be null. Turning it off removes the pin.
        val majorVersion = if (keepUsingVersionToggle) instance.tool.majorVersion else null
        tools.changeChannelSettings(channelId) { it.copy(updateFilter = it.updateFilter.copy(majorVersion = majorVersion)) }
        // As with update options, the refresh runs only after the new filter is stored.
        tools.refresh(channelId)
    }

    /**
     * Replaces any shell launcher extension with exactly one new one, and a blank name is stored
     * as null.
     */
    override suspend fun setShellLauncherName(channelId: ChannelId, name: String) =
        tools.changeChannelSettings(channelId) { channel ->
            channel.copy(extensions = channel.extensions.filterNot { it is ShellLauncherChannelExtension } + ShellLauncherChannelExtension(name.ifBlank { null }))
        }

    override suspend fun setIntelliJSettings(channelId: ChannelId, useDefaultVmOptions: Boolean, xmx: String, ideDirectories: IDEDirectories) {
        val instance = toolInstance(channelId) ?: return
        // A blank Xmx means no custom value and is stored as null.
        val customXmx = xmx.ifBlank { null }
        // Runs before the channel is changed, so if applySettings throws, the channel keeps its
        // old settings.
        intelliJSettingsUpdater.applySettings(instance, useDefaultVmOptions, customXmx, ideDirectories)
        // Starts from a default IntelliJ extension when the channel has none, then puts it in
        // place of any existing one.
        tools.changeChannelSettings(channelId) { channel ->
            val intellij = (channel.intellij ?: IntelliJChannelExtension()).copy(defaultVmOptionsLocation = useDefaultVmOptions, xmx = customXmx, ideDirectories = ideDirectories)
            channel.copy(extensions = channel.extensions.filterNot { it is IntelliJChannelExtension } + intellij)
        }
    }

    override suspend fun editVmOptions(channelId: ChannelId) {
        val instance = toolInstance(channelId) ?: return
        // Throws VMOptionsMissing when no path can be derived and VMOptionsFileNotFound when the
        // path is not on disk. In either case the editor is not opened.
        val path = instance.vmoptionsPath ?: throw VMOptionsError.VMOptionsMissing
        if (!fileSystem.exists(path)) throw VMOptionsError.VMOptionsFileNotFound(path)
        osIntegrationManager.editFile(path)
        // the edited options are brought back into the channel's settings on the next synchronisation
        vmOptionsSynchronizer.requestSynchronization(channelId)
    }
}
