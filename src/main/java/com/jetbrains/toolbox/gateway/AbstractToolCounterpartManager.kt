package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import kotlinx.coroutines.flow.StateFlow

/**
 * What the counterpart managers share: they look for counterparts among the tool manager's
 * channels, and when a remote tool is installed, updated or downgraded to a build, the local
 * counterpart of that build is installed.
 */
abstract class AbstractToolCounterpartManager(toolManager: ToolManager) : ToolCounterpartManager {

    override val model: StateFlow<Map<ChannelId, ChannelState>> = toolManager.model

    override suspend fun onInstall(build: ToolCounterpart.Build) = installCounterpart(build)

    override suspend fun onUpdate(build: ToolCounterpart.Build) = installCounterpart(build)

    override suspend fun onUpdateToSkipped(build: ToolCounterpart.Build) = installCounterpart(build)

    override suspend fun onDowngrade(build: ToolCounterpart.Build) = installCounterpart(build)

    private suspend fun installCounterpart(build: ToolCounterpart.Build) {
        install(ToolCounterpart.compatibleToolCounterpart(build))
    }
}
