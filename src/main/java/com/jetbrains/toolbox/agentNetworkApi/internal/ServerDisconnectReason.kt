package com.jetbrains.toolbox.agentNetworkApi.internal

import kotlinx.serialization.Serializable

@Serializable
enum class ServerDisconnectReason {
    /**
     * Another client connected, or a client asked for a redeploy.
     */
    OTHER_CLIENT_REQUEST,
    SERVER_EXIT
}
