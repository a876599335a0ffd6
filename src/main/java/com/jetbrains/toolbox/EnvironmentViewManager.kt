/*
 * Declares the source of view models for one environment's screens, each exposed as a StateFlow
 * that callers observe. Most getters take a CoroutineScope from the caller alongside the ids that
 * select what to show. Settings, self-update and leftover-directory models arrive as nullable
 * flows. Tool versions, metadata and what's-new views are wrapped in ModelState, so a screen can
 * show loading, a result or an error status.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolData
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolVersionsViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInAvailableToolViewModel
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInInstalledToolViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

interface EnvironmentViewManager {
    /**
     * Unlike the other views, the tools list needs no scope and has no loading state.
     */
    val toolsListViewModel: StateFlow<ToolsListViewModel>

    fun getSelfUpdateViewModel(scope: CoroutineScope): StateFlow<SelfUpdateViewModel?>
    fun getSettingsViewModel(scope: CoroutineScope): StateFlow<SettingsViewModel?>
    fun getLeftoverIDEDirectoriesModel(scope: CoroutineScope): StateFlow<LeftoverIDEDirectoriesViewModel?>
    /**
     * The versions of the tool toolId, named toolName.
     */
    fun getAvailableVersionView(
        toolId: ApplicationType,
        toolName: String,
        scope: CoroutineScope,
    ): StateFlow<ModelState<ToolVersionsViewModel>>

    fun getAvailableToolMetaView(
        toolId: ApplicationType,
        toolName: String,
        scope: CoroutineScope,
    ): StateFlow<ModelState<AvailableToolMetaViewModel>>

    fun getInstalledToolsMetaView(
        toolData: InstalledToolData,
        scope: CoroutineScope,
    ): StateFlow<ModelState<InstalledToolMetaViewModel>>

    fun getWhatsNewInInstalledToolViewModel(
        channelId: ChannelId,
        displayForUpdate: Boolean,
        scope: CoroutineScope,
    ): StateFlow<ModelState<WhatsNewInInstalledToolViewModel>>

    fun getWhatsNewInAvailableToolViewModel(
        distributionId: DistributionId,
        toolName: String,
        scope: CoroutineScope,
    ): StateFlow<ModelState<WhatsNewInAvailableToolViewModel>>

    /**
     * Loading and Error are typed ModelState<Nothing>; because T is declared out, they fit any
     * ModelState<T>, and only Success carries a value.
     */
    sealed interface ModelState<out T> {
        data object Loading : ModelState<Nothing>
        data class Success<T>(val state: T) : ModelState<T>
        data class Error(val status: String) : ModelState<Nothing>

        // The empty companion lets extension functions be declared on ModelState.Companion.
        companion object
    }
}
