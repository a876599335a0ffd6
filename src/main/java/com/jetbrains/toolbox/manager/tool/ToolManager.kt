@file:JvmName("ToolManagerKt")

package com.jetbrains.toolbox.manager.tool

import com.jetbrains.toolbox.common.TransitionEvent
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.BuildId
import com.jetbrains.toolbox.station.comms.services.IdeConnection
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstallSource
import com.jetbrains.toolbox.tools.model.State
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolReconfigurator
import com.jetbrains.toolbox.tools.model.ToolTerminator
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import okio.Path
import okio.Path.Companion.toPath

interface ToolManager {
    /**
     * Channels missing from these maps have no flow; lookups return null.
     */
    val state: Map<ChannelId, StateFlow<State>>
    val channelState: Map<ChannelId, StateFlow<ChannelState>>


    /**
     * Represents the collection of channels and their respective states. The key is the channel ID
     * and the value is an immutable ChannelState.
     */
    val model: StateFlow<Map<ChannelId, ChannelState>>

    val transitions: SharedFlow<TransitionEvent<State, ChannelEvent>>

    /**
     * @param transform transformation function used to create the new channel settings
     */
    fun changeChannelSettings(channelId: ChannelId, transform: (Channel) -> Channel)

    /**
     * @param transform transformation function used to create a new tool instance for some installed channel
     */
    fun changeToolInstance(channelId: ChannelId, transform: (ToolInstance) -> ToolInstance)

    /**
     * Stores the installation directory for future use in installation
     */

    fun changeInstallationDirectory(path: Path)

    /**
     * Installs by application type and version name, with no explicit build id.
     */
    fun install(
        applicationType: ApplicationType,
        versionName: String,
        source: InstallSource = InstallSource.InstalledByUser,
        installationDirectory: Path? = null,
        preconceivedChannelId: ChannelId? = null,
        isUnmanaged: Boolean = false,
    ): ChannelId

    /**
     * Pulls application type, version name and build id out of build, then calls the buildId
     * overload. Both overloads therefore behave the same and share the same defaults.
     */
    fun install(
        build: ToolBuild,
        source: InstallSource = InstallSource.InstalledByUser,
        installationDirectory: Path? = null,
        preconceivedChannelId: ChannelId? = null,
        isUnmanaged: Boolean = false,
    ): ChannelId =
        install(build.tool.applicationType, build.version.name, build.build.id, source, installationDirectory, preconceivedChannelId, isUnmanaged)

    fun install(
        applicationType: ApplicationType,
        versionName: String,
        buildId: BuildId,
        source: InstallSource = InstallSource.InstalledByUser,
        installationDirectory: Path? = null,
        preconceivedChannelId: ChannelId? = null,
        isUnmanaged: Boolean = false,
    ): ChannelId

    fun update(channelId: ChannelId)

    fun updateTo(channelId: ChannelId, build: ToolBuild)

    fun updateToSkipped(channelId: ChannelId)

    fun downgrade(channelId: ChannelId)

    fun uninstall(channelId: ChannelId)

    /**
     * Suspends to compute the result; uninstall itself does not suspend.
     */
    suspend fun canUninstall(channelId: ChannelId): UninstallResult

    fun reconfigure(channelId: ChannelId, reconfigurator: ToolReconfigurator)

    /**
     * Returns null when the connection has no IntelliJ tool information or no installation
     * directory.
     */
    fun tryFindChannelId(ideConnection: IdeConnection): ChannelId? {
        // Strips a trailing "/Contents" so a path inside the bundle matches the bundle root. For
        // example, "/Applications/X.app/Contents" becomes "/Applications/X.app". Other paths pass
        // through unchanged.
        val installDir = ideConnection.intelliJToolInformation?.installationDirectory?.removeSuffix("/Contents")?.toPath()
        return installDir?.let { tryFindChannelIdByInstallationPath(it) }
    }

    /**
     * Finds a channel using an installation path
     */
    fun tryFindChannelIdByInstallationPath(path: Path): ChannelId?

    /**
     * All transitions of all channels, as they happen.
     */
    fun observeChannelStates(): Flow<TransitionEvent<State, ChannelEvent>> = transitions

    /**
     * Reconfigure a tool instance which is not running.
     */
    fun reconfigureClosed(channelId: ChannelId, terminator: ToolTerminator, reconfigurator: ToolReconfigurator)

    fun reconfigureAll(reconfigurator: ToolReconfigurator)

    fun updateAll()

    fun cancel(channelId: ChannelId)

    /**
     * Invokes the discovery of a new version manually for this channel.
     */
    fun refresh(channelId: ChannelId)

    /**
     * Reset the channel settings
     */
    fun resetSettings(channelId: ChannelId)

    fun skipUpdate(channelId: ChannelId, version: String)
}

/**
 * Checks the current model snapshot only. It is false when no channels exist.
 */
fun ToolManager.hasFrontendTools(): Boolean = this.model.value.values.any {
    it.tool.toolId == WellKnownApplications.jetBrainsClient
}
