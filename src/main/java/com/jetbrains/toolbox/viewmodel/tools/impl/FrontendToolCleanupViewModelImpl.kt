/*
 * Keeps a list of the installed tools whose id is WellKnownApplications.jetBrainsClient, each with
 * its size on disk and last access time, and uninstalls them on request. A coroutine started in
 * init collects the tool manager's model. For each new model it rebuilds the list on the IO
 * dispatcher and then publishes it to the state flow; collectLatest drops an unfinished rebuild
 * once a newer model arrives. Both delete methods log a usage event and then ask the tool manager
 * to uninstall. The shown list changes only when the tool manager emits a new model.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.common.io.calculateSizeRecursively
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.viewmodel.tools.FrontendToolCleanupViewModel
import com.jetbrains.toolbox.viewmodel.tools.FrontendToolCleanupViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.datetime.Instant
import okio.FileSystem

/**
 * Lists the installed frontend (client) tools with their size on disk and lets the user delete them.
 */
class FrontendToolCleanupViewModelImpl(
    private val toolManager: ToolManager,
    private val statisticsManager: StatisticsManager,
    private val fileSystem: FileSystem,
    private val coroutineScope: CoroutineScope,
) : FrontendToolCleanupViewModel {

    private val mutableState = MutableStateFlow(FrontendToolCleanupViewState(emptyList()))
    override val state: StateFlow<FrontendToolCleanupViewState> = mutableState.asStateFlow()

    init {
        coroutineScope.launch {
            toolManager.model.collectLatest { model ->
                val tools = withContext(Dispatchers.IO) {
                    // The result is sorted by access time, oldest first, and a missing time counts
                    // as DISTANT_PAST, so access times 5, none and 2 come out as none, 2, 5.
                    model.mapNotNull { (channelId, channelState) ->
                        val holder = channelState as? ChannelState.HoldsInstalledTool ?: return@mapNotNull null
                        // Installed tools with any other id are left out.
                        if (holder.tool.toolId != WellKnownApplications.jetBrainsClient) return@mapNotNull null
                        val directory = holder.channel.installationDirectory
                        // totalSize walks the whole installation directory; lastUsedAt stays null
                        // when the directory has no metadata or no access time.
                        FrontendToolCleanupViewState.FrontendTool(
                            channelId = channelId,
                            version = holder.tool.buildNumber,
                            nameWithVersion = displayNameWithVersion(holder.channel, holder.tool),
                            totalSize = fileSystem.calculateSizeRecursively(directory),
                            lastUsedAt = fileSystem.metadataOrNull(directory)?.lastAccessedAtMillis
                                ?.let { Instant.fromEpochMilliseconds(it) },
                        )
                    }.sortedBy { it.lastUsedAt ?: Instant.DISTANT_PAST }
                }
                mutableState.value = FrontendToolCleanupViewState(tools)
            }
        }
    }

    override fun deleteFrontendTool(
        frontendTool: FrontendToolCleanupViewState.FrontendTool,
        uiGenerator: FusEnums.UIGenerator,
    ) {
        // The event records the deleted tool's build number, not its channel.
        statisticsManager.logger.logVararg(Fus.Counters.UI.frontendToolsCleanup) {
            action = FusEnums.UIAction.DELETE
            generator = uiGenerator
            version = frontendTool.version
        }
        toolManager.uninstall(frontendTool.channelId)
    }

    override fun deleteAllFrontendTools(uiGenerator: FusEnums.UIGenerator) {
        statisticsManager.logger.logVararg(Fus.Counters.UI.frontendToolsCleanup) {
            action = FusEnums.UIAction.DELETE
            generator = uiGenerator
            all = true
        }
        // Only tools in the last published snapshot are uninstalled, so a tool installed after the
        // latest rebuild is kept.
        state.value.tools.forEach { toolManager.uninstall(it.channelId) }
    }
}
