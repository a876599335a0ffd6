/*
 * Accepts a client's websocket connection on the remote-connection service and reads exactly one
 * message to learn what the client wants. It then hands the connection to a per-client state
 * object registered with the tracker. Everything after that first message belongs to the state
 * object, and the handler keeps nothing per connection.
 */
package com.jetbrains.toolbox.gateway.impl

import com.intellij.station.comms.common.api.HttpContext
import com.intellij.station.comms.common.api.ServiceMetaInfo
import com.intellij.station.comms.common.api.StationWebsocketRequestHandler
import com.intellij.station.comms.common.api.TypedWebsocketClient
import com.intellij.station.comms.common.services.remoteDev.ClientRemoteConnectionService
import com.intellij.station.comms.common.services.remoteDev.ClientToToolboxMessage
import com.intellij.station.comms.common.services.remoteDev.ToolboxToClientMessage
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.ssh.SshAuthenticationManager
import com.jetbrains.toolbox.i18n.I18nManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * Serves the station endpoint where a client opened on a remote environment connects: its first
 * message names the environment and the IDE, and the connection is then kept (links, problems and
 * their fixes) in a [ClientConnectionHandlerState] that the tracker holds while the client stays.
 */
class ClientConnectionHandler(
    private val devEnvironmentManager: DevEnvironmentManager,
    private val tracker: ClientConnectionTracker,
    private val sshAuthenticationManager: SshAuthenticationManager,
    private val windowManager: WindowManager,
    private val uiGlobalState: UIGlobalState,
    private val i18nManager: I18nManager,
    private val coroutineScope: CoroutineScope,
) : StationWebsocketRequestHandler<ClientToToolboxMessage, ToolboxToClientMessage> {
    /**
     * Binds this handler to the remote-connection service, which fixes the message types in both
     * directions.
     */
    override val metaInfo: ServiceMetaInfo<ClientToToolboxMessage, ToolboxToClientMessage> = ClientRemoteConnectionService

    override fun connected(
        scope: CoroutineScope,
        client: TypedWebsocketClient<ClientToToolboxMessage, ToolboxToClientMessage>,
        context: HttpContext,
    ) {
        // connected is not a suspending function, so the wait for the first message runs in a
        // coroutine of the connection's scope and is cancelled with it.
        scope.launch {
            // Only the first message is read here; a message of any other type casts to null and
            // takes the closing path below.
            val request = client.incomingMessages.receive() as? ClientToToolboxMessage.ConnectionRequest
            if (request == null) {
                Logger.warn("A client connected without a connection request, closing it")
                client.close()
                return@launch
            }
            Logger.info("Client connected for $request")
            // The state gets the handler's long-lived scope and this connection's scope, along
            // with the client and its HTTP context; the handler keeps no reference to it once the
            // tracker has it.
            val state = ClientConnectionHandlerState(
                request, devEnvironmentManager, sshAuthenticationManager, windowManager, uiGlobalState,
                coroutineScope, scope, client, context, i18nManager,
            )
            tracker.trackConnection(state)
        }
    }
}
