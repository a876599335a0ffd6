package com.jetbrains.toolbox.gateway.impl

import com.intellij.station.comms.common.api.HttpContext
import com.intellij.station.comms.common.services.remoteDev.ClientToToolboxMessage
import com.intellij.station.comms.common.utils.StationConstants
import com.jetbrains.toolbox.AppRestartInhibitor
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.station.comms.services.DiscoveryService
import com.jetbrains.toolbox.station.comms.services.IdeConnection
import com.jetbrains.toolbox.station.comms.services.StationServicesClientProvider
import com.jetbrains.toolbox.station.comms.services.StationServicesClientToIde
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay

/**
 * Tracks the currently established connections between clients and IDE backends.
 */
class ClientConnectionTracker(
    private val discoveryService: DiscoveryService,
    private val stationServicesClientProvider: StationServicesClientProvider,
    private val restartInhibitor: AppRestartInhibitor,
) {

    /**
     * Keyed by the full connection request (provider, environment, IDE id), its ids decoded as the
     * handler reads them (the client sends them as the link it was started with encodes them). A
     * later connection with an equal request replaces the stored entry.
     */
    private val trackerConnections = ConcurrentHashMap<ClientToToolboxMessage.ConnectionRequest, ClientConnectionHandlerState>()
    private val trackedConnectionsByIdeId = ConcurrentHashMap<String, ClientConnectionHandlerState>()

    /**
     * Tracks the connection until coroutine is cancelled.
     */
    suspend fun trackConnection(connection: ClientConnectionHandlerState) {
        val request = connection.targetEnvironment.let {
            it.copy(pluginId = URLDecoder.decode(it.pluginId, "UTF-8"), environmentId = URLDecoder.decode(it.environmentId, "UTF-8"))
        }
        trackerConnections[request] = connection
        val ideId = connection.httpContext.headers[StationConstants.ideIdHeader]
        // Without the IDE id header, the connection is tracked only by request, so
        // tryFindConnectionByIdeId cannot find it.
        if (ideId != null) {
            trackedConnectionsByIdeId[ideId] = connection
        }

        val blocker = AppRestartInhibitor.BlockOwner.ActiveConnection(connection)
        // Restarts stay blocked for as long as this coroutine waits. Only cancellation ends
        // awaitCancellation, and finally then re-enables restart and unregisters, even if
        // preventRestart threw.
        try {
            restartInhibitor.preventRestart(blocker)
            awaitCancellation()
        } finally {
            restartInhibitor.enableRestart(blocker)
            trackerConnections.remove(request, connection)
            if (ideId != null) {
                trackedConnectionsByIdeId.remove(ideId, connection)
            }
        }
    }


    /**
     * Tries to find a connection state by IDE identifier in the HTTP context headers.
     */
    fun tryFindConnectionByIdeId(httpContext: HttpContext): ClientConnectionHandlerState? {
        val ideId = httpContext.headers[StationConstants.ideIdHeader] ?: return null
        return trackedConnectionsByIdeId[ideId]
    }

    fun tryFindConnection(environmentId: DevEnvironmentId, ideId: String): ClientConnectionHandlerState? {
        // Found only if a request built from these three fields equals a stored targetEnvironment
        // key.
        val endpoint = ClientToToolboxMessage.ConnectionRequest(environmentId.providerId.id, environmentId.environmentId, ideId)
        return trackerConnections[endpoint]
    }

    suspend fun tryFindIdeConnection(environmentId: DevEnvironmentId, ideId: String): IdeConnection? {
        val connectionState = tryFindConnection(environmentId, ideId)

        // Null when no connection is tracked or when discovery has no IDE connection for its HTTP
        // context.
        return connectionState?.let { state ->
            discoveryService.getIdeConnectionOrNull(state.httpContext)
        }
    }

    /**
     * Exposes new [StationServicesClientToIde] for a specified environment, assuming it is connected.
     */
    suspend fun tryGetServicesClient(environmentId: DevEnvironmentId, ideId: String): StationServicesClientToIde? {
        val connection = tryFindIdeConnection(environmentId, ideId)
        return connection?.let {
            stationServicesClientProvider.clientFor(it)
        }
    }

    suspend fun awaitConnection(environmentId: DevEnvironmentId, ideId: String) {
        val endpoint = ClientToToolboxMessage.ConnectionRequest(environmentId.providerId.id, environmentId.environmentId, ideId)
        // Polls once a second with no timeout. Only registration or cancelling the caller ends the
        // wait.
        while (!trackerConnections.containsKey(endpoint))
            delay(1.seconds)
    }
}
