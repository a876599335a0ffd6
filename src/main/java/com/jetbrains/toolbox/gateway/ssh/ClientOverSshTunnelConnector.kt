/*
 * Starts an IDE client connection to a remote host's IDE backend through a host tunnel connector
 * and keeps that client's join link current while the connection lives. Construction launches a
 * coroutine that forwards the backend port from the initial status's join link, creates a client
 * handle and then watches the tunnel-connector and host-status flows. When the link changes on the
 * same host and connector, the link is rewritten onto the existing forwarded port; a new
 * fingerprint or connector forwards again. The monitoring scope is a child of a job that ends when
 * the client handle closes, and that cleanup closes the forwarded port and the visibility
 * lifetime.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.fus.reporting.schema.VarargEventId
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.api.remoteDev.connection.ForwardedConnection
import com.jetbrains.toolbox.api.remoteDev.connection.ForwardedConnectionHandle
import com.jetbrains.toolbox.api.remoteDev.connection.HostTunnelConnector
import com.jetbrains.toolbox.common.extensions.addFragmentParameter
import com.jetbrains.toolbox.common.extensions.addFragmentParameters
import com.jetbrains.toolbox.common.extensions.parseFragment
import com.jetbrains.toolbox.common.extensions.withPath
import com.jetbrains.toolbox.common.extensions.withQuery
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.EnvironmentVisibilityManager
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.jbclient.getBuildNumberOrNull
import com.jetbrains.toolbox.jbclient.clientLink.JBClientConnectionHandle
import com.jetbrains.toolbox.jbclient.clientLink.JBClientConnectionHandleManager
import com.jetbrains.toolbox.jbclient.clientLink.JBClientCreationInfo
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.network.httpServer.BuiltInServer
import com.jetbrains.toolbox.tools.model.ToolRemoteDevStatus

import java.net.Inet4Address
import java.net.InetAddress
import java.net.URI
import java.util.UUID

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine

import org.tinylog.kotlin.Logger

class ClientOverSshTunnelConnector(
    private val builtInServer: BuiltInServer,
    val devEnvironmentId: DevEnvironmentId,
    private val devEnvironmentNames: StateFlow<String>,
    private val initialStatus: ToolRemoteDevStatus.IntelliJ,
    private val hostStatusFlow: Flow<List<ToolRemoteDevStatus.IntelliJ>>,
    private val tunnelConnectors: StateFlow<HostTunnelConnector?>,
    private val handleManager: JBClientConnectionHandleManager,
    private val visibilityManager: EnvironmentVisibilityManager,
    private val statisticsManager: StatisticsManager,
    private val coroutineScope: CoroutineScope
) {

    /**
     * Completed once the first client handle exists; cancelled when the handle closes or
     * connecting fails, so waiting callers are released either way.
     */
    private val clientHandleDeferred = CompletableDeferred<JBClientConnectionHandle>()

    /**
     * Waits for the handle and then for it to close, and cancels itself on either outcome, which
     * also cancels everything launched in connectorScope.
     */
    private val connectorsJob = coroutineScope.launch {
        try {
            val clientHandle = clientHandleDeferred.await()
            clientHandle.awaitClose()
        } catch (e: Throwable) {
            clientHandleDeferred.cancel()
            cancel()
            throw e
        }
        clientHandleDeferred.cancel()
        cancel()
    }
    /**
     * Its Job is a child of connectorsJob, so monitoring stops when the client handle closes.
     */
    private val connectorScope = CoroutineScope(coroutineScope.coroutineContext + Job(connectorsJob))
    /**
     * Taken at construction and released only in close().
     */
    private val visibilityLifetime = visibilityManager.notifyBackendConnection(devEnvironmentId)
    /**
     * Holds the last port forward; forwardPort closes it before replacing it, and close() releases
     * it.
     */
    private var currentForwardedConnectionHandle: ForwardedConnectionHandle? = null

    /**
     * Runs after the fields above are initialized, since connectAndMonitor needs connectorScope
     * and the deferred.
     */
    init {
        connectAndMonitor()
    }

    /**
     * Every event carries the environment ids plus the product and build from the initial status;
     * extraBlock can add fields.
     */
    private fun <T : VarargEventId<U>, U : FusFieldDescriptions.RemoteDevEnvironmentAndToolEvent> reportStatisticsEvent(event: T, extraBlock: U.() -> Unit = {}) {
        statisticsManager.logger.logVararg(event) {
            pluginId = devEnvironmentId.providerId.id
            environmentId = devEnvironmentId.environmentId
            product = initialStatus.applicationType
            build = initialStatus.buildNumber
            extraBlock(this)
        }
    }

    /**
     * Suspends until the first handle is created; fails with a cancellation if connecting fails or
     * the handle has already closed.
     */
    suspend fun connect(): JBClientConnectionHandle {
        return clientHandleDeferred.await()
    }

    private fun connectAndMonitor(): Job {
        return connectorScope.launch {
            try {
                reportStatisticsEvent(Fus.Counters.RemoteDev.ideConnectionRequested)
                // Only the first connection needs a connector; later null values are waited out in
                // monitor.
                val connector = tunnelConnectors.value
                    ?: throw IllegalStateException("The initial host tunnel connector cannot be null")
                val (initialLink, initialConnection) = handleJoinLink(connector, initialStatus)

                val info = createInfo(initialLink, null)
                val handle = handleManager.createConnectionHandle(info)
                // Completed before monitor, because monitor only returns when its flows finish.
                clientHandleDeferred.complete(handle)
                monitor(handle, initialConnection, initialStatus.joinLink)
            } catch (e: Throwable) {
                // Success and failure both report the disconnect and release resources.
                reportStatisticsEvent(Fus.Counters.RemoteDev.ideDisconnected)
                close()
                throw e
            }
            reportStatisticsEvent(Fus.Counters.RemoteDev.ideDisconnected)
            close()
        }
    }

    private fun close() {
        currentForwardedConnectionHandle?.close()
        visibilityLifetime.close()
    }

    /**
     * Runs for as long as the combined flows emit; each emission may rewrite the join link or
     * forward again.
     */
    private suspend fun monitor(handle: JBClientConnectionHandle, initialConnection: ForwardedConnection, initialJoinLink: String) {
        var currentConnection = initialConnection
        var currentJoinLink = initialJoinLink
        var previousConnector = tunnelConnectors.value
        var notifiedMultiProcessStatus = false
        tunnelConnectors.combine(hostStatusFlow) { connector, hostStatus ->
            val connectorChanged = previousConnector != connector
            if (connector == null) {
                Logger.warn(
                    "Cannot continue forwarding IDE port because host tunnel connector is null. Waiting..."
                )
                return@combine
            }
            // Multiple IDE processes are skipped, with the warning logged only once per monitor.
            if (hostStatus.size > 1) {
                if (!notifiedMultiProcessStatus) {
                    Logger.warn(
                        "There's multiple processes in a single channel for client handle $handle; this is currently not supported! ${hostStatus.joinToString()}"
                    )
                    notifiedMultiProcessStatus = true
                }
                return@combine
            }
            val status = hostStatus.firstOrNull() ?: return@combine
            val newLink = status.joinLink
            Logger.info("Received status link for handle $handle, link $newLink")
            // Repeated identical links on an unchanged connector are ignored.
            if (currentJoinLink == newLink && !connectorChanged) {
                return@combine
            }
            // Equal "fp" fragment values, including both missing, count as the same host; for
            // example fp=a to fp=a keeps the tunnel, fp=a to fp=b opens a new one.
            val hostChanged = fingerprint(currentJoinLink) != fingerprint(newLink)
            currentJoinLink = newLink

            // Same host and connector: only the link is rebuilt, on the already forwarded local
            // port.
            val (link, connection) = if (!hostChanged && !connectorChanged) {
                val uri = URI.create(newLink)
                localLinkFromRemote(uri, currentConnection.port) to currentConnection
            } else {
                previousConnector = connector
                if (hostChanged) {
                    // A reconnect notice is sent only for a host change, not for a new connector
                    // alone.
                    handle.notifyReconnect()
                }
                handleJoinLink(connector, status)
            }
            // The local link is pushed to the existing handle instead of creating a new client.
            handle.updateJoinLink(link, false)
            currentConnection = connection
        }.collect()
    }

    private fun createInfo(
        backendConnectionUri: URI,
        ideVersion: ToolCounterpart.IntelliJToolCounterpart?
    ): JBClientCreationInfo {
        // Each client gets a fresh random id, which also goes into the local connection URI.
        val newClientId = UUID.randomUUID().toString()
        val gatewayConnectionUri = createLocalToolboxConnectionUri(newClientId, backendConnectionUri)
        // Without an explicit version the build number is read from the backend link; if neither
        // exists, creation fails.
        val clientVersion = ideVersion ?: getVersionFromUri(backendConnectionUri)
        ?: error("Client version is not specified")
        Logger.debug(
            "Starting new client $clientVersion uid=$newClientId backendConnectionUri=$backendConnectionUri localAgentUri=$gatewayConnectionUri"
        )
        return JBClientCreationInfo(newClientId, backendConnectionUri, gatewayConnectionUri, clientVersion)
    }

    private fun getVersionFromUri(uri: URI): ToolCounterpart.IntelliJToolCounterpart? =
        uri.getBuildNumberOrNull()?.let(ToolCounterpart.IntelliJToolCounterpart::create)

    /**
     * The local URI points at the built-in server, carries the client id as a query and copies the
     * join link's fragment parameters, then adds two build parameters.
     */
    private fun createLocalToolboxConnectionUri(uid: String, initialJoinLink: URI): URI {
        val baseUri = URI.create("gwws://${builtInServer.address.hostAddress}:${builtInServer.port}")
        return baseUri
            .withPath("/gateway/clientLink")
            .withQuery("uid=$uid")
            .addFragmentParameters(initialJoinLink.parseFragment())
            .addFragmentParameter("tba_build", Build.buildNumber.toString())
            .addFragmentParameter("gtw_build", "232.8660.0")
    }

    suspend fun handleJoinLink(connector: HostTunnelConnector, status: ToolRemoteDevStatus.IntelliJ): Pair<URI, ForwardedConnection> {
        val suitableLink = status.joinLink
        return forwardPort(connector, URI.create(suitableLink))
    }

    /**
     * Runs on the IO dispatcher because resolving the link's host may block.
     */
    private suspend fun forwardPort(connector: HostTunnelConnector, joinLink: URI): Pair<URI, ForwardedConnection> = withContext(Dispatchers.IO) {
        val remotePort = joinLink.port
        val hostLocalAddress = joinLink.host
        val hostAddressParsed = InetAddress.getByName(hostLocalAddress)
        // The remote side is reached on the loopback of the same family as the link's host
        // address.
        val remoteLocalAddressToUse = if (hostAddressParsed is Inet4Address) InetAddress.getByName("127.0.0.1") else InetAddress.getByName("::1")

        // A join link without an explicit port gives -1 from URI and is rejected here.
        check(remotePort != -1) {
            "port should be specified in remote host link"
        }

        val localHost = InetAddress.getLoopbackAddress()
        val newForwardedConnectionHandle = forwardPort(connector, remoteLocalAddressToUse, remotePort, localHost)

        val forwardedConnection = newForwardedConnectionHandle.getForwardedConnection()
        Logger.info(
            "Forwarding connection for ${devEnvironmentId.environmentId} (remote port $remotePort, local port ${forwardedConnection.port})"
        )

        val uri = localLinkFromRemote(joinLink, forwardedConnection.port)
        uri to forwardedConnection
    }

    /**
     * Closes any earlier forward first, so at most one forward is tracked at a time; connectors
     * without TCP support throw.
     */
    fun forwardPort(
        connector: HostTunnelConnector,
        remoteAddress: InetAddress,
        remotePort: Int,
        localHost: InetAddress,
    ): ForwardedConnectionHandle {
        currentForwardedConnectionHandle?.close()
        if (connector.isProtocolSupported(HostTunnelConnector.Protocol.TCP)) {
            return connector.forwardIdePort(HostTunnelConnector.Protocol.TCP, remoteAddress, remotePort, localHost).also {
                currentForwardedConnectionHandle = it
            }
        } else {
            error("Provided connector ${connector::class.java.simpleName} doesn't support TCP protocol")
        }
    }

    /**
     * Builds a tcp URI on the local loopback and forwarded port, keeping the remote link's
     * fragment and reading the current environment name.
     */
    fun localLinkFromRemote(joinLink: URI, localPort: Int): URI {
        val localHost = InetAddress.getLoopbackAddress()
        val devEnvironmentName = devEnvironmentNames.value
        return URI("tcp", null, localHost.hostAddress, localPort, null, null, joinLink.fragment)
            .addRemoteIdentity(devEnvironmentName)
            .addPluginIdentity(devEnvironmentId.providerId)
    }

    /**
     * Returns the "fp" fragment parameter, or null when the link has none.
     */
    fun fingerprint(link: String): String? = URI.create(link).parseFragment()["fp"]
}
