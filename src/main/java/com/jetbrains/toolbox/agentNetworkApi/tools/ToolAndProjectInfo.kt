package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import kotlinx.serialization.Serializable

/**
 * The tool to launch, and the project and arguments to open it with.
 */
@Serializable
data class ToolAndProjectInfo(
    val channelId: RemoteChannelId,
    val projectPath: String?,
    val arguments: List<String>? = null
)
