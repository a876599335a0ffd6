/*
 * Streams the agent's tool catalogue and its installed tools with their state, and runs install,
 * update, uninstall and version changes on them. Installed tools are addressed by RemoteChannelId;
 * catalogue entries are addressed by tool id, version name and build number. Install, update,
 * updateToSkipped, downgrade and uninstall each have a matching can- check, which returns a
 * PreInstallCheckResultDto or an UninstallResultDto, so the app can ask before it acts.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.AvailableToolBuildDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.AvailableToolDescriptionDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.AvailableToolsListDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.FreshnessPeriodDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.PreInstallCheckResultDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolDescriptionDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.UninstallResultDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.WhatsNewDto
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.tools.model.AvailableVersions
import kotlinx.coroutines.flow.Flow
import kotlinx.rpc.annotations.Rpc

/**
 * Lists, installs, updates and removes the tools on the agent's side.
 */
@Rpc
interface ToolManipulationService {
    fun getAvailableToolsList(): Flow<AvailableToolsListDto>

    fun getAvailableTool(toolId: String): Flow<AvailableToolDescriptionDto?>

    fun getAvailableToolBuild(toolId: String, versionName: String, buildNumber: String): Flow<AvailableToolBuildDto?>

    fun getAvailableVersions(toolId: String): Flow<AvailableVersions?>

    /**
     * A one-off suspend call that takes an ApplicationType rather than the String id that
     * getAvailableVersions takes.
     */
    suspend fun getLatestAvailableVersions(toolId: ApplicationType): AvailableVersions?

    fun getInstalledTool(channelId: RemoteChannelId): Flow<ToolDescriptionDto?>

    /**
     * Looks a tool up by its catalogue coordinates and pairs the match with its channel id.
     */
    fun findInstalledTool(toolId: String, versionName: String, buildNumber: String): Flow<Pair<RemoteChannelId, ToolDescriptionDto>?>

    /**
     * The installed tools in their shown order; with a [toolId], only that tool's channels.
     */
    fun getOrderedInstalledTools(toolId: String? = null): Flow<List<Pair<RemoteChannelId, ToolDescriptionDto>>>

    /**
     * A single snapshot of the ordered list, with no tool filter.
     */
    suspend fun getLatestOrderedInstalledTools(): List<Pair<RemoteChannelId, ToolDescriptionDto>>

    fun getInstalledToolsNumber(): Flow<Int?>

    fun getWhatsNew(channelId: RemoteChannelId): Flow<WhatsNewDto?>

    /**
     * Maps each tool type to its freshness stage and the instant that stage lasts until.
     */
    fun toolFreshness(): Flow<Map<ApplicationType, FreshnessPeriodDto>>

    /**
     * Builds that the agent updated on its own.
     */
    fun autoUpdates(): Flow<AvailableToolBuildDto>

    /**
     * The tool and build of an installed channel, or null when there is none.
     */
    suspend fun getToolInfo(channelId: RemoteChannelId): Pair<ApplicationType, BuildNumber>?

    /**
     * The tool whose IDE has the given product code.
     */
    suspend fun resolveToolId(productCode: String): ApplicationType?

    suspend fun revealed(toolId: String)

    /**
     * Both revealed and explored take the String tool id and return nothing; FreshnessDto has
     * stages with the same names.
     */
    suspend fun explored(toolId: String)

    suspend fun canInstall(toolId: String, versionName: String, buildNumber: String): PreInstallCheckResultDto

    /**
     * isUnmanaged goes to the agent along with the install; ToolDescriptionDto carries an
     * isUnmanaged field as well.
     */
    suspend fun install(toolId: String, versionName: String, buildNumber: String, isUnmanaged: Boolean)

    suspend fun canUpdate(channelId: RemoteChannelId): PreInstallCheckResultDto

    suspend fun update(channelId: RemoteChannelId)

    suspend fun updateAll()

    suspend fun canUninstall(channelId: RemoteChannelId): UninstallResultDto

    suspend fun uninstall(channelId: RemoteChannelId)

    suspend fun cancel(channelId: RemoteChannelId)

    /**
     * ChangeOptionsDescriptionDto.skippedUpdate is the field that holds a skipped build for a
     * channel.
     */
    suspend fun skipUpdate(channelId: RemoteChannelId, buildNumber: String)

    suspend fun canUpdateToSkipped(channelId: RemoteChannelId): PreInstallCheckResultDto

    suspend fun updateToSkipped(channelId: RemoteChannelId)

    suspend fun canDowngrade(channelId: RemoteChannelId): PreInstallCheckResultDto

    suspend fun downgrade(channelId: RemoteChannelId)
}
