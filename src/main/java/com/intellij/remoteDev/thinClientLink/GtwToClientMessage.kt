package com.intellij.remoteDev.thinClientLink

import kotlinx.serialization.Serializable

/**
 * A message that the app sends to a client over its link.
 */
@Serializable
sealed class GtwToClientMessage {
    /**
     * What the app can do; [expectsClientPid] asks the client for its process id.
     */
    @Serializable
    data class GatewayCapabilities(val expectsClientPid: Boolean) : GtwToClientMessage()

    /**
     * The link to the IDE backend; the client reconnects to it when asked.
     */
    @Serializable
    data class UpdateLink(val link: String, val reconnectIfConnected: Boolean) : GtwToClientMessage()

    @Serializable
    data class GatewayLogs(val path: String) : GtwToClientMessage()

    @Serializable
    data object RestartReady : GtwToClientMessage()

    @Serializable
    data object GatewayClose : GtwToClientMessage()

    @Serializable
    data object GatewayReconnecting : GtwToClientMessage()

    @Serializable
    data object RequestWindowFocus : GtwToClientMessage()
}
