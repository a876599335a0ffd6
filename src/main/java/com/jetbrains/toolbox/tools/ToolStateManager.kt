package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.WhatsNew
import com.jetbrains.toolbox.tools.model.AvailableToolBuild
import com.jetbrains.toolbox.tools.model.AvailableToolDescription
import com.jetbrains.toolbox.tools.model.AvailableToolsList
import com.jetbrains.toolbox.tools.model.AvailableVersions
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolDescription
import kotlinx.coroutines.flow.StateFlow

/**
 * Queries return StateFlow, which always holds a current value and emits later changes. The checks
 * return a PreInstallCheckResult or UninstallResult, while their matching actions return nothing,
 * so a caller that needs an outcome must run the check first.
 */
interface ToolStateManager {
    /**
     * Get the list of available tools.
     * @return state flow of AvailableToolsList
     */
    suspend fun getAvailableToolsList(): StateFlow<AvailableToolsList>

    /**
     * Provides the list of tools in their current order.
     * @param toolIdForReordering optional id of a tool, null by default
     * @return a StateFlow of an ordered list of Pair (channel id, tool description)
     */
    suspend fun getOrderedTools(toolId: ApplicationType? = null): StateFlow<List<Pair<ChannelId, ToolDescription>>>

    /**
     * Get description data for an installed tool.
     */
    suspend fun getInstalledTool(channelId: ChannelId): StateFlow<ToolDescription?>

    /**
     * Reorder an installed tool from [from] index to [to] index.
     */
    suspend fun reorderTools(fromIndex: Int, toIndex: Int)

    /**
     * Mark a tool item as revealed.
     */
    suspend fun revealed(toolId: ApplicationType)

    /**
     * Mark a tool as explored.
     */
    suspend fun explored(toolId: ApplicationType)

    /**
     * Check whether a tool can be installed.
     */
    suspend fun canInstall(toolId: ApplicationType, versionName: String, buildNumber: BuildNumber): PreInstallCheckResult

    /**
     * Start the installation of a tool.
     */
    suspend fun install(toolId: ApplicationType, versionName: String, buildNumber: BuildNumber, isUnmanaged: Boolean)

    /**
     * Installs the local counterpart of a tool.
     */
    suspend fun installLocalCounterpart(channelId: ChannelId)

    /**
     * Check whether a tool can be updated.
     */
    suspend fun canUpdate(channelId: ChannelId): PreInstallCheckResult

    /**
     * Start the update for a tool.
     */
    suspend fun update(channelId: ChannelId)

    /**
     * Bulk counterpart of update(toolId); unlike update, it has no canUpdate-style check in this
     * interface.
     */
    suspend fun updateAll()

    /**
     * Check whether a tool can be uninstalled.
     */
    suspend fun canUninstall(channelId: ChannelId): UninstallResult

    /**
     * Start the uninstallation of a tool.
     */
    suspend fun uninstall(channelId: ChannelId)

    /**
     * Cancels an ongoing operation (installation / update) for a tool.
     */
    suspend fun cancelInstallOrUpdate(channelId: ChannelId)

    /**
     * Marks an update as skipped.
     */
    suspend fun skipUpdate(channelId: ChannelId, buildNumber: BuildNumber)

    /**
     * Check whether a tool can be updated to a skipped update.
     */
    suspend fun canUpdateToSkipped(channelId: ChannelId): PreInstallCheckResult

    /**
     * Installs the previously skipped update.
     */
    suspend fun updateToSkipped(channelId: ChannelId)

    /**
     * Check if the tool can downgrade to previously installed version.
     */
    suspend fun canDowngrade(channelId: ChannelId): PreInstallCheckResult

    /**
     * Downgrade to previously installed version.
     */
    suspend fun downgrade(channelId: ChannelId)

    /**
     * Refresh data for an installed tool.
     */
    suspend fun refresh(channelId: ChannelId)

    //Details
    suspend fun getWhatsNew(channelId: ChannelId): StateFlow<WhatsNew?>

    /**
     * The flow value is nullable, so collectors must handle null for a tool, channel or build
     * number that yields no data.
     */
    suspend fun getAvailableToolBuild(
        toolId: ApplicationType,
        versionName: String,
        buildNumber: BuildNumber
    ): StateFlow<AvailableToolBuild?>

    /**
     * Overload of getInstalledTool(toolId) narrowed to one channel and build. The value pairs the
     * channel id with the description and may be null.
     */
    suspend fun getInstalledTool(toolId: ApplicationType, versionName: String, buildNumber: BuildNumber): StateFlow<Pair<ChannelId, ToolDescription>?>

    /**
     * Nullable like the other detail flows; collectors should treat null as no data for toolId.
     */
    suspend fun getAvailableVersions(toolId: ApplicationType): StateFlow<AvailableVersions?>

    /**
     * Returns the available description, not the installed one from getInstalledTool.
     */
    suspend fun getAvailableTool(toolId: ApplicationType): StateFlow<AvailableToolDescription?>
}
