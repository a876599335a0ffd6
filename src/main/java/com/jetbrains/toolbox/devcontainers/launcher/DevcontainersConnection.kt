/*
 * Connects to a devcontainer by starting a Toolbox agent inside the container and forwarding the
 * agent's TCP port out through Docker. It then wraps the forwarded connection as a remote process
 * and runs an RPC handshake over it. A successful handshake yields the raw interfaces built on
 * that client. connectImpl is the entry point that drives handleDeployOutput. The forwarded tunnel
 * stays open until the connection job finishes. The factory in this package builds instances with
 * the shared Docker, deployer and RPC dependencies.
 */
package com.jetbrains.toolbox.devcontainers.launcher

import com.jetbrains.toolbox.api.remoteDev.connection.AgentConnection
import com.jetbrains.toolbox.api.remoteDev.connection.AgentConnectionHandle
import com.jetbrains.toolbox.api.remoteDev.deploy.DeploymentSettings
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.common.coroutines.flow.flatMapState
import com.jetbrains.toolbox.devcontainers.agent.deployer.DockerToolboxAgentDeployer
import com.jetbrains.toolbox.devcontainers.agent.deployer.RunningAgentData
import com.jetbrains.toolbox.devcontainers.gateway.DockerPortBindingConnector
import com.jetbrains.toolbox.docker.DockerEngine
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentFeature
import com.jetbrains.toolbox.gateway.RawInterfacesFactory
import com.jetbrains.toolbox.gateway.states.AgentState
import com.jetbrains.toolbox.gateway.wrapper.AbstractEnvironmentConnection
import com.jetbrains.toolbox.gateway.wrapper.ConnectionResult
import com.jetbrains.toolbox.gateway.wrapper.toRemoteToolboxProcess
import com.jetbrains.toolbox.rpc.RemoteToolboxClientFactory
import com.jetbrains.toolbox.rpc.RpcConnectionResult
import com.jetbrains.toolbox.rpc.TransportStatistics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.rpc.RpcClient
import org.tinylog.kotlin.Logger

/** Handles the connection to a devcontainer. */
class DevcontainersConnection(
    private val dockerEngine: DockerEngine,
    devEnvironment: DevEnvironment,
    private val devEnvironmentFeatures: List<DevEnvironmentFeature>,
    private val agentState: MutableStateFlow<AgentState>,
    private val descriptionState: MutableStateFlow<EnvironmentDescription>,
    private val dockerToolboxAgentDeployer: DockerToolboxAgentDeployer,
    private val forcefulDeploy: Boolean,
    private val clientFactory: RemoteToolboxClientFactory,
    private val rawInterfacesFactory: RawInterfacesFactory,
    outerScope: CoroutineScope,
) : AbstractEnvironmentConnection(
    devEnvironment = devEnvironment,
    agentState = agentState,
    descriptionState = descriptionState,
    outerScope = outerScope,
) {
    /**
     * Holds the live statistics flow of the current remote process, or null before a process
     * exists.
     */
    private val transportStatsSource = MutableStateFlow<StateFlow<TransportStatistics>?>(null)

    /**
     * A null source maps to a flow with one default TransportStatistics(), so readers get a value
     * even before connecting.
     */
    override val transportStats: StateFlow<TransportStatistics> = transportStatsSource.flatMapState {
        it ?: SingleStateFlow(TransportStatistics())
    }

    override suspend fun connectImpl(): ConnectionResult {
        // The container id doubles as the environment id. forcefulDeploy is passed straight to the
        // deployer, as are the shared, default deployment settings.
        val output = dockerToolboxAgentDeployer.startAgent(
            devEnvironment.id.environmentId,
            DEV_CONTAINER_DEPLOYMENT_SETTINGS,
            forcefulDeploy
        )

        return handleDeployOutput(output)
    }

    /**
     * Returns Success or throws: a failed handshake raises an IllegalStateException through
     * error() instead of returning a failure result.
     */
    @OptIn(DelicateCoroutinesApi::class)
    private suspend fun handleDeployOutput(runningAgentData: RunningAgentData): ConnectionResult {
        // We need to take the tunnel port for the agent connection and forward it from the container
        val tunnelConnector = DockerPortBindingConnector(
            dockerEngine = dockerEngine,
            containerId = devEnvironment.id.environmentId,
            coroutineScope = scope
        )

        // The port handed over is the agent's TCP port inside the container, as reported by the
        // deployer.
        val tunnelConnection: AgentConnectionHandle = tunnelConnector.forwardAgentPort(runningAgentData.tcpPort)
        // Close the forwarded port once the connection job ends
        GlobalScope.launch {
            // Runs outside the connection scope, so the close in finally still runs after that
            // scope's jobs end or are cancelled.
            try {
                connectionJob.join()
            } finally {
                // The finally block closes the tunnel whether the job completes normally or is
                // cancelled.
                tunnelConnection.close()
            }
        }

        val agentConnection: AgentConnection = tunnelConnection.getAgentConnection()
        val remoteToolboxProcess = agentConnection.toRemoteToolboxProcess(devEnvironmentId.environmentId)
        // A null token means nothing is written. Otherwise the token bytes go out before the RPC
        // client below is created, so they come before its handshake traffic.
        runningAgentData.authToken?.let { token ->
            remoteToolboxProcess.output.write(token.toByteArray())
        }

        // Switches transportStats from the default value to this process's own statistics.
        transportStatsSource.value = remoteToolboxProcess.transportStats
        // Automatic reconnection is turned off, so a lost connection is not re-established by this
        // client.
        val clientResult = clientFactory.create(
            process = remoteToolboxProcess,
            autoReconnectOnLostConnection = false,
            coroutineScope = scope
        ).connect()

        when (clientResult) {
            is RpcConnectionResult.Failure -> {
                // The message combines the environment id with the handshake failure's own error
                // text.
                error("Handshake failed for host ${devEnvironmentId.environmentId}: ${clientResult.handshakeFailure.retrieveErrorMessage()}")
            }

            is RpcConnectionResult.Success -> {
                val client = clientResult.client
                // The same tunnel connector is passed on, so the raw interfaces use the same
                // Docker port forwarding for this container.
                val rawInterfaces = rawInterfacesFactory.createRawInterfaces(
                    devEnvironment = devEnvironment,
                    rpcClient = client,
                    tunnelConnector = tunnelConnector,
                    scope = scope
                )
                return ConnectionResult.Success(rawInterfaces = rawInterfaces)
            }
        }
    }
}

/**
 * Empty default settings, shared by every connection.
 */
internal val DEV_CONTAINER_DEPLOYMENT_SETTINGS = DeploymentSettings()

/**
 * What the environment does with each new RPC client: the client only serves the environment it
 * was made for, so it is logged against it.
 */
internal fun rpcConnectionHandler(environment: DevcontainerEnvironment): suspend (RpcClient) -> Unit = { client ->
    Logger.info("RPC client $client is serving environment ${environment.id}")
}
