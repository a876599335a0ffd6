package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolBuild
import kotlinx.coroutines.flow.StateFlow

interface ToolCounterpartManager {

    /**
     * As a StateFlow, this always holds a current map keyed by ChannelId, and new collectors
     * receive it at once.
     */
    val model: StateFlow<Map<ChannelId, ChannelState>>

    /**
     * Whether an install was started, with the counterpart's channel; null when no build of the
     * counterpart can be had.
     */
    suspend fun install(toolCounterpart: ToolCounterpart): Pair<Boolean, ChannelId>?

    suspend fun cancel(toolCounterpart: ToolCounterpart)

    suspend fun onInstall(build: ToolCounterpart.Build)

    suspend fun onUpdate(build: ToolCounterpart.Build)

    suspend fun onUpdateToSkipped(build: ToolCounterpart.Build)

    suspend fun onDowngrade(build: ToolCounterpart.Build)

    suspend fun getToolBuild(toolCounterpart: ToolCounterpart): ToolBuild?

    fun findTool(toolCounterpart: ToolCounterpart): ChannelId?
}
