/*
 * Handles one log-collection request for each websocket client. It finds the IDE's tracked
 * connection from the HTTP context, reads a single request and reports progress. It then collects
 * logs for that connection's environment and IDE, and replies with the archive path or an error.
 * The socket is closed however the coroutine ends.
 */
package com.jetbrains.toolbox.gateway.station

import com.intellij.station.comms.common.api.HttpContext
import com.intellij.station.comms.common.api.StationWebsocketRequestHandler
import com.intellij.station.comms.common.api.TypedWebsocketClient
import com.intellij.station.comms.common.services.remoteDev.LogCollectionServiceMetaInfo
import com.intellij.station.comms.common.services.remoteDev.LogCollectionServiceMetaInfo.Request
import com.intellij.station.comms.common.services.remoteDev.LogCollectionServiceMetaInfo.Response
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.impl.ClientConnectionTracker
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

class LogCollectionStationService(
    private val logCollectionService: RemoteDevLogArchiveCollector,
    private val clientCollectionTracker: ClientConnectionTracker
) : StationWebsocketRequestHandler<Request, Response> {

    override val metaInfo = LogCollectionServiceMetaInfo

    override fun connected(clientScope: CoroutineScope, client: TypedWebsocketClient<Request, Response>, context: HttpContext) {
        clientScope.launch {
            try {
                // Without a tracked connection there is no environment to collect from, so the
                // client gets an error before any request is read.
                val clientConnection = clientCollectionTracker.tryFindConnectionByIdeId(context)
                if (clientConnection == null) {
                    client.send(Response.Error("No connection found for IDE"))
                    return@launch
                }
                // Only the first incoming message is read, and the socket closes after a single
                // final reply.
                val request = client.incomingMessages.receive()
                client.send(Response.IndeterminateProgress("Collecting logs..."))
                try {
                    // The environment id and the channel both come from the tracked connection,
                    // and the request supplies only its showInFileBrowser flag here.
                    val id = DevEnvironmentId(
                        DevEnvironmentProviderId(clientConnection.targetEnvironment.pluginId),
                        clientConnection.targetEnvironment.environmentId
                    )
                    val channelId = ChannelId(clientConnection.targetEnvironment.targetIde)
                    val collectedPath = logCollectionService.collectAllLogs(id, channelId, request.showInFileBrowser)
                    client.send(Response.Success(collectedPath.toString(), request.showInFileBrowser))
                } catch (e: Throwable) {
                    // Rethrows if the coroutine was cancelled instead of reporting it as an error
                    ensureActive()

                    client.send(Response.Error(e.message ?: "Unknown error"))
                }
            } finally {
                // Runs after the early error return, after a reply and after a cancellation, so
                // the socket is closed in each of these cases.
                client.close()
            }
        }
    }
}
