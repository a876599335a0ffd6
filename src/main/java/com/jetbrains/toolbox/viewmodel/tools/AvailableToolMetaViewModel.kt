package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.viewmodel.DistributionId

import kotlinx.coroutines.flow.StateFlow

/**
 * Represents a view model instance to manage an available tool's meta information and tool version actions
 **/
interface AvailableToolMetaViewModel {
    /**
     * Access to the state of the currently viewed tool's meta information and other actions
     **/
    val state: StateFlow<AvailableToolMetaViewState?>

    /**
     * Access the child view model's that manage tool version management
     **/
    val toolVersionsViewModel: ToolVersionsViewModel

    /**
     * Notify that we are no longer exploring the tool's meta information
     **/
    fun explored()

    /**
     * Install the given distribution of a tool
     * */
    fun install(distributionId: DistributionId)

    /**
     * Ask for a specific installation to be stopped
     * */
    fun cancelInstallation(channelId: ChannelId)
}
