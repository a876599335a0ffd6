/*
 * Connects a local client to an IDE in a dev environment by one of two routes. connectModern runs
 * only for hosts at or above a minimum build with an internal setting on. It focuses a tracked
 * client, or launches a new one and waits for it to register. connect reuses a handle matched by
 * the join link's fingerprint, or else builds an SSH tunnel connector from the injected managers.
 */
package com.jetbrains.toolbox.gateway.methods

import com.intellij.station.comms.common.services.RequestFocusMetaInfo
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.api.remoteDev.connection.HostTunnelConnector
import com.jetbrains.toolbox.common.extensions.parseFragment
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.EnvironmentVisibilityManager
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.gateway.impl.ClientConnectionTracker
import com.jetbrains.toolbox.gateway.ssh.ClientOverSshTunnelConnector
import com.jetbrains.toolbox.jbclient.JBClientManager
import com.jetbrains.toolbox.jbclient.clientLink.JBClientConnectionHandle
import com.jetbrains.toolbox.jbclient.clientLink.JBClientConnectionHandleManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.network.httpServer.BuiltInServer
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.station.comms.services.DiscoveryService
import com.jetbrains.toolbox.station.comms.services.StationServicesClientProvider
import com.jetbrains.toolbox.tools.model.ToolRemoteDevStatus

import java.net.URI
import java.net.URLEncoder

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withTimeoutOrNull

import org.tinylog.kotlin.Logger
import kotlin.time.Duration.Companion.seconds

/**
 * How long a launched client has to connect before a warning is logged.
 */
private val AWAIT_TIMEOUT = 60.seconds

/**
 * Keeps no mutable state of its own. Each call reads the injected managers, and coroutineScope is
 * only passed on to the tunnel connector.
 */
class HostConnectionMethods(
    private val builtInServer: BuiltInServer,
    private val handleManager: JBClientConnectionHandleManager,
    private val clientManager: JBClientManager,
    private val visibilityManager: EnvironmentVisibilityManager,
    private val statisticsManager: StatisticsManager,
    private val clientConnectionTracker: ClientConnectionTracker,
    private val clientProvider: StationServicesClientProvider,
    private val discoveryService: DiscoveryService,
    private val settingsManager: SettingsManager,
    private val coroutineScope: CoroutineScope,
) {
    /**
     * Host builds are compared with >=, so a build equal to this value already qualifies for the
     * modern flow.
     */
    private val minimumSupportedModernVersion = BuildNumber(
        "251.21223"
    )

    /**
     * Returns true whenever the build and setting check passes, even if the client is already
     * tracked, the build is a SNAPSHOT or a launch never connects. Returns false only when that
     * check fails.
     */
    suspend fun connectModern(
        devEnvironmentId: DevEnvironmentId,
        remoteChannelId: String,
        initialHostStatus: ToolRemoteDevStatus.IntelliJ,
    ): Boolean {
        if (initialHostStatus.buildNumber >= minimumSupportedModernVersion
            && settingsManager.settings.value.internal.useModernClientConnectionFlow
        ) {
            // Looks up a client already tracked for this environment and channel pair. If one
            // exists, every branch below returns without launching a new client.
            val existingClientConnection =
                clientConnectionTracker.tryFindConnection(devEnvironmentId, remoteChannelId)
            if (existingClientConnection != null) {
                // The tracker can still hold a connection that discovery does not know about, so a
                // null here means nothing is focused or started.
                val connection = discoveryService.getIdeConnectionOrNull(
                    existingClientConnection.httpContext
                )
                if (connection == null) {
                    Logger.warn {
                        "The client for $devEnvironmentId/$remoteChannelId is still considered connected, but didn't announce itself via discovery?! Won't run new one, won't activate existing one."
                    }
                } else if (connection.supports(RequestFocusMetaInfo)) {
                    Logger.info { "Found existing connection for $devEnvironmentId/$remoteChannelId, focusing client" }
                    val ide = clientProvider.clientFor(connection)
                    ide.request(RequestFocusMetaInfo, RequestFocusMetaInfo.FocusRequest(true))
                } else {
                    Logger.warn { "Found existing connection for $devEnvironmentId/$remoteChannelId, but client doesn't support focus endpoint, doing nothing" }
                }
                return true
            }

            // Reads the p value from the join link's fragment. A missing value only logs a warning
            // and leaves the #p= suffix off the client link.
            val productCode = URI.create(initialHostStatus.joinLink).parseFragment().get(
                "p"
            )
            if (productCode == null) {
                Logger.warn { "Join link for $devEnvironmentId/$remoteChannelId doesn't have a product code specified, this can impact client launch results" }
            }

            val clientUri = "stuw://" +
                    "${URLEncoder.encode(devEnvironmentId.providerId.id, "UTF-8")}/" +
                    "${URLEncoder.encode(devEnvironmentId.environmentId, "UTF-8")}/" +
                    "$remoteChannelId" + (productCode?.let { "#p=$it" } ?: "")
            // Any build whose text contains SNAPSHOT is not launched. The link is logged for a
            // manual start, and the call still counts as handled.
            if (initialHostStatus.buildNumber.toString().contains("SNAPSHOT")) {
                Logger.info { "Not launching SNAPSHOT client for $devEnvironmentId/$remoteChannelId. Launch manually with thinClient $clientUri" }
                return true;
            }

            Logger.info { "Starting new client for $devEnvironmentId/$remoteChannelId with link $clientUri" }
            clientManager.launch(ToolCounterpart.IntelliJToolCounterpart.create(initialHostStatus.buildNumber), URI.create(clientUri))

            // Waits for the tracker to report the connection. After AWAIT_TIMEOUT the wait is
            // cancelled and yields null instead of throwing.
            val connectedClient = withTimeoutOrNull(AWAIT_TIMEOUT) {
                clientConnectionTracker.awaitConnection(devEnvironmentId, remoteChannelId)
            }

            // A timeout is only logged. The launched client is left alone, and the result stays
            // true.
            if (connectedClient == null) {
                Logger.warn("Client for IDE: $remoteChannelId in environment: $devEnvironmentId didn't connect in ${AWAIT_TIMEOUT.inWholeSeconds} seconds")
            }

            return true
        }

        return false
    }

    /**
     * Focuses an already connected client with the same fingerprint, otherwise connects a new one over an SSH tunnel.
     */
    suspend fun connect(
        devEnvironmentId: DevEnvironmentId,
        devEnvironmentNames: StateFlow<String>,
        tunnelConnectors: StateFlow<HostTunnelConnector>,
        initialHostStatus: ToolRemoteDevStatus.IntelliJ,
        hostStatusFlow: Flow<List<ToolRemoteDevStatus.IntelliJ>>,
    ): JBClientConnectionHandle? {
        // The fp value from the join link fragment is the lookup key, so join links with the same
        // fingerprint reuse one handle.
        val existingConnection = handleManager.findConnectionByFingerprint(
            URI.create(initialHostStatus.joinLink).parseFragment().get("fp")
        )
        if (existingConnection != null) {
            statisticsManager.logger
                .logVararg(Fus.Counters.RemoteDev.existingClientActivation) {
                    pluginId = devEnvironmentId.providerId.id
                    environmentId = devEnvironmentId.environmentId
                    product = initialHostStatus.applicationType
                    build = initialHostStatus.buildNumber
                }
            existingConnection.focusClient()
            return existingConnection
        }

        // Reached only when no handle matches. The connector gets the initial status, the live
        // name, status and tunnel flows, and the shared managers.
        val connector = ClientOverSshTunnelConnector(
            builtInServer,
            devEnvironmentId,
            devEnvironmentNames,
            initialHostStatus,
            hostStatusFlow,
            tunnelConnectors,
            handleManager,
            visibilityManager,
            statisticsManager,
            coroutineScope,
        )

        return connector.connect()
    }
}
