/*
 * Why the client ends the connection, sent through the control service.
 */
package com.jetbrains.toolbox.agentNetworkApi.internal

import kotlinx.serialization.Serializable

@Serializable
enum class ClientDisconnectReason {
    CLIENT_EXIT
}
