/*
 * Models a tool inside a devcontainer as either still being discovered or installed, with the
 * channel and description that identify it.
 */
package com.jetbrains.toolbox.devcontainers.launcher

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolDescriptionDto

sealed interface DevcontainerToolInstallationState {

    /**
     * Both the remote channel id and the tool description are required here, so a tool cannot be
     * marked installed without them.
     */
    data class Installed(
        val remoteChannelId: RemoteChannelId,
        val toolDescription: ToolDescriptionDto
    ) : DevcontainerToolInstallationState

    /**
     * A single shared object, because this state carries no data.
     */
    data object Discovering : DevcontainerToolInstallationState
}
