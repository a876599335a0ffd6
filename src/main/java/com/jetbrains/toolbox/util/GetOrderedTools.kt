package com.jetbrains.toolbox.util

import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.hidden
import kotlinx.coroutines.flow.StateFlow

fun ToolManager.getOrderedTools(settingsManager: SettingsManager): StateFlow<List<Pair<ChannelId, ChannelState>>> {
    // Saved order comes first, with duplicates dropped and ids absent from the model skipped.
    // Other tools follow, installed ones first and sorted by name within each group, because the
    // second sortedBy is stable. Hidden tools are removed unless showHiddenTools is set.
    return combineStates(model, settingsManager.settings) { model, settings ->
        val manuallyOrderedTools = settings.ordering.installed.distinct()
            .mapNotNull { id ->
                model[id]
                    ?.let { id to it }
            }

        // when settings have not been changed or when new tools are installed then we try to order automatically via sorting

        val orderedTools = model.filter { !settings.ordering.installed.contains(it.key) }
            .map { it.key to it.value }
            .sortedBy { it.second.tool.toolName }
            .sortedBy { it.second.tool !is InstalledTool }

        (manuallyOrderedTools + orderedTools)
            .filter { !(it.second.tool.hidden && !settings.internal.showHiddenTools) }
    }
}
