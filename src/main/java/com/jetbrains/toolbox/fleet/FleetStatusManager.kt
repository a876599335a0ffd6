package com.jetbrains.toolbox.fleet

import com.jetbrains.toolbox.tools.ToolStatusManager
import com.jetbrains.toolbox.tools.model.ChannelId
import java.net.URI

/**
 * Follows the running workspaces of installed channels.
 */
interface FleetStatusManager : ToolStatusManager<ChannelId, FleetStatus> {
    /**
     * Opens [uri] in a running workspace; false when none takes it.
     */
    suspend fun openUri(uri: URI): Boolean
}
