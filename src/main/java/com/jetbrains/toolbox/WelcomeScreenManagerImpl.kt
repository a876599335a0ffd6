/*
 * Builds welcome-screen view models per channel. Each model is paired with the first registered
 * helper that accepts the channel's current tool, or with the shared null helper when none does.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.tools.launcher.ToolWelcomeScreenHelper
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull
import com.jetbrains.toolbox.viewmodel.WelcomeScreenModelImpl
import kotlinx.coroutines.CoroutineScope

class WelcomeScreenManagerImpl(
    private val toolManager: ToolManager,
    private val projectManager: ProjectManager,
    private val helpers: List<ToolWelcomeScreenHelper>,
    private val coroutineScope: CoroutineScope,
) : WelcomeScreenManager {

    override fun getModel(channelId: ChannelId): WelcomeScreenModelImpl {
        return WelcomeScreenModelImpl(
            channelId = channelId,
            toolManager = toolManager,
            projectManager = projectManager,
            helper = getHelper(channelId) ?: ToolWelcomeScreenHelper.nullHelper,
            coroutineScope = coroutineScope,
        )
    }

    /**
     * Returns null when the channel has no state in the tool manager's current snapshot or that
     * state is not a tool instance. Otherwise the first matching helper in list order wins.
     */
    fun getHelper(channelId: ChannelId): ToolWelcomeScreenHelper? {
        val state = toolManager.model.value[channelId]
        val currentTool = state?.toToolInstanceOrNull()?.tool ?: return null
        return helpers.firstOrNull { it.isApplicable(currentTool) }
    }
}
