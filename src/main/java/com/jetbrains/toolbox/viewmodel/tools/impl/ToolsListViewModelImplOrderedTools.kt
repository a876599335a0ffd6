/*
 * Returns the tool state manager's ordered channel and tool description pairs as a StateFlow,
 * passing them through unchanged.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolDescription

import kotlinx.coroutines.flow.StateFlow

internal suspend fun ToolsListViewModelImpl.orderedTools(): StateFlow<List<Pair<ChannelId, ToolDescription>>> {
    return toolStateManager.getOrderedTools()
}
