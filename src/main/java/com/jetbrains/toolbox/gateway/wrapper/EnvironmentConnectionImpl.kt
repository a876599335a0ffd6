/*
 * Connects to a remote development environment and turns that connection into the raw interfaces
 * the rest of the gateway uses, reporting the outcome as usage counters. connectImpl times the
 * whole sequence. getRpcClient picks a route by the kind of contents view: either an agent handle
 * taken straight from the view, or an SSH connection followed by a deploy process. Both routes end
 * in handleAgentConnection and establishRpcConnection, which open the agent, publish its transport
 * statistics and run the RPC handshake. The RPC client and connectionJob are tied together: when
 * the RPC ends, connectionJob is cancelled, and when connectionJob completes, the agent connection
 * handle is closed.
 */
package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.api.remoteDev.connection.AgentConnectionHandle
import com.jetbrains.toolbox.api.remoteDev.connection.HostTunnelConnector
import com.jetbrains.toolbox.api.remoteDev.deploy.DeploymentTarget
import com.jetbrains.toolbox.api.remoteDev.environments.AgentConnectionBasedEnvironmentContentsView
import com.jetbrains.toolbox.api.remoteDev.environments.EnvironmentContentsView
import com.jetbrains.toolbox.api.remoteDev.environments.ManualEnvironmentContentsView
import com.jetbrains.toolbox.api.remoteDev.environments.SshEnvironmentContentsView
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.common.coroutines.flow.flatMapState
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusEnums.RemoteDevConnectionType.AGENT_CONNECTION
import com.jetbrains.toolbox.fus.FusEnums.RemoteDevConnectionType.SSH
import com.jetbrains.toolbox.fus.FusEnums.RemoteDevConnectionType.UNKNOWN
import com.jetbrains.toolbox.fus.FusEnums.RemoteDevEnvironmentConnectionError.AGENT_DOWNLOAD_ISSUE
import com.jetbrains.toolbox.fus.FusEnums.RemoteDevEnvironmentConnectionError.AGENT_LAUNCH_ISSUE
import com.jetbrains.toolbox.fus.FusEnums.RemoteDevEnvironmentConnectionError.AGENT_SELF_CHECK_FAILED
import com.jetbrains.toolbox.fus.FusEnums.RemoteDevEnvironmentConnectionError.AGENT_UNTAR_ISSUE
import com.jetbrains.toolbox.fus.FusEnums.RemoteDevEnvironmentConnectionError.AGENT_UPLOAD_ISSUE
import com.jetbrains.toolbox.fus.FusEnums.RemoteDevEnvironmentConnectionError.CANCELLED
import com.jetbrains.toolbox.fus.FusEnums.RemoteDevEnvironmentConnectionError.CONNECTION_REFUSED
import com.jetbrains.toolbox.fus.FusEnums.RemoteDevEnvironmentConnectionError.CONNECTION_TIMEOUT
import com.jetbrains.toolbox.fus.FusEnums.RemoteDevEnvironmentConnectionError.HOST_UNREACHABLE
import com.jetbrains.toolbox.fus.FusEnums.RemoteDevEnvironmentConnectionError.INCOMPATIBLE_AGENT
import com.jetbrains.toolbox.fus.FusEnums.RemoteDevEnvironmentConnectionError.JAVA_MISSING
import com.jetbrains.toolbox.fus.FusEnums.RemoteDevEnvironmentConnectionError.NO_DISK_SPACE
import com.jetbrains.toolbox.fus.FusEnums.RemoteDevEnvironmentConnectionError.SSH_AGENT_CONFLICT
import com.jetbrains.toolbox.fus.FusEnums.RemoteDevEnvironmentConnectionError.SSH_AUTH_ISSUE
import com.jetbrains.toolbox.fus.FusEnums.RemoteDevEnvironmentConnectionError.SSH_GENERIC_ISSUE
import com.jetbrains.toolbox.fus.FusEnums.RemoteDevEnvironmentConnectionError.SSH_HOST_KEY_VERIFICATION_FAILED
import com.jetbrains.toolbox.fus.FusEnums.RemoteDevEnvironmentConnectionError.SSH_INACCESSIBLE_FILE
import com.jetbrains.toolbox.fus.FusEnums.RemoteDevEnvironmentConnectionError.SSH_TOO_WIDE_PERMISSIONS
import com.jetbrains.toolbox.fus.FusEnums.RemoteDevEnvironmentConnectionError.TIMEOUT
import com.jetbrains.toolbox.fus.FusEnums.RemoteDevEnvironmentConnectionError.UNRESOLVED_HOSTNAME
import com.jetbrains.toolbox.fus.FusEnums.RemoteDevEnvironmentConnectionError.UNSPECIFIED
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentFeature
import com.jetbrains.toolbox.gateway.RawInterfacesFactory
import com.jetbrains.toolbox.gateway.RpcError.HandshakeFailed
import com.jetbrains.toolbox.gateway.deploy.DeployProcess
import com.jetbrains.toolbox.gateway.error.ConnectionError.AuthenticationError
import com.jetbrains.toolbox.gateway.error.ConnectionError.CompositeError
import com.jetbrains.toolbox.gateway.error.ConnectionError.ConnectionRefused
import com.jetbrains.toolbox.gateway.error.ConnectionError.ConnectionTimeout
import com.jetbrains.toolbox.gateway.error.ConnectionError.HostKeyVerificationFailed
import com.jetbrains.toolbox.gateway.error.ConnectionError.HostUnreachable
import com.jetbrains.toolbox.gateway.error.ConnectionError.InaccessibleFile
import com.jetbrains.toolbox.gateway.error.ConnectionError.NonZeroExitCode
import com.jetbrains.toolbox.gateway.error.ConnectionError.SshAgentConflict
import com.jetbrains.toolbox.gateway.error.ConnectionError.TooWidePermissions
import com.jetbrains.toolbox.gateway.error.ConnectionError.UnresolvedHostname
import com.jetbrains.toolbox.gateway.error.DeployError.DeployTimeout
import com.jetbrains.toolbox.gateway.error.DeployError.DownloadError
import com.jetbrains.toolbox.gateway.error.DeployError.JavaIsMissingError
import com.jetbrains.toolbox.gateway.error.DeployError.LaunchError
import com.jetbrains.toolbox.gateway.error.DeployError.NoDiskSpace
import com.jetbrains.toolbox.gateway.error.DeployError.SelfCheckError
import com.jetbrains.toolbox.gateway.error.DeployError.SshDeployFailed
import com.jetbrains.toolbox.gateway.error.DeployError.UntarError
import com.jetbrains.toolbox.gateway.error.DeployError.UploadError
import com.jetbrains.toolbox.gateway.ssh.SshConnectionService
import com.jetbrains.toolbox.gateway.states.AgentState
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.rpc.RemoteToolboxClientFactory
import com.jetbrains.toolbox.rpc.RpcConnectionResult
import com.jetbrains.toolbox.rpc.ToolboxKrpcClient
import com.jetbrains.toolbox.rpc.TransportStatistics
import com.jetbrains.toolbox.rpc.model.HandshakeResult
import kotlin.time.measureTimedValue
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.tinylog.kotlin.Logger
import java.util.concurrent.CancellationException

/**
 * Makes one connection attempt for devEnvironment. redeploy is passed on to the contents view or
 * the deploy inputs. It also stops connectImpl from answering a failed handshake with a redeploy
 * request, so a redeploy attempt cannot ask for yet another. forcedDeployTarget is used only when
 * the SSH deployment settings carry no target.
 */
class EnvironmentConnectionImpl(
    devEnvironment: DevEnvironment,
    private val devEnvironmentFeatures: List<DevEnvironmentFeature>,
    private val contentsView: EnvironmentContentsView,
    private val agentState: MutableStateFlow<AgentState>,
    private val descriptionState: MutableStateFlow<EnvironmentDescription>,
    private val forcedDeployTarget: DeploymentTarget,
    private val redeploy: Boolean,
    private val outerScope: CoroutineScope,
    private val deployProcess: DeployProcess,
    private val sshConnectionService: SshConnectionService,
    private val clientFactory: RemoteToolboxClientFactory,
    private val rawInterfacesFactory: RawInterfacesFactory,
    private val statisticsManager: StatisticsManager
) :
    AbstractEnvironmentConnection(
        devEnvironment,
        agentState,
        descriptionState,
        outerScope
    ) {

    /**
     * Holds the statistics flow of the current remote process. It stays null until
     * establishRpcConnection sets it, which happens even if the handshake that follows fails.
     */
    private val transportStatsFlowSource = MutableStateFlow<StateFlow<TransportStatistics>?>(null)

    /**
     * flatMapState follows whichever flow the source currently holds, so subscribers keep one
     * StateFlow while the source changes. While the source is null, they see a single default
     * TransportStatistics.
     */
    override val transportStats: StateFlow<TransportStatistics> =
        transportStatsFlowSource.flatMapState { it ?: SingleStateFlow(TransportStatistics()) }

    /**
     * Recomputed from the contents view's type on every read. The agent-connection check comes
     * first, as it does in getRpcClient, so a view that implements both traits is reported as
     * AGENT_CONNECTION.
     */
    private val fusConnectionType: FusEnums.RemoteDevConnectionType
        get() = when (contentsView) {
            is AgentConnectionBasedEnvironmentContentsView -> AGENT_CONNECTION
            is SshEnvironmentContentsView -> SSH
            else -> UNKNOWN
        }

    /**
     * Maps a failure to one usage cause and logs one counter event for it. The first matching
     * branch wins. Several deploy and SSH types share a cause: SshDeployFailed and NonZeroExitCode
     * both become SSH_GENERIC_ISSUE. Coroutine cancellation throws kotlinx's
     * CancellationException, which on the JVM is an alias of the imported java.util.concurrent
     * class, so it lands in CANCELLED.
     */
    private fun logConnectionFailure(ex: Throwable) {
        val errorReportType = when (ex) {
            is DeployTimeout -> TIMEOUT
            is UntarError -> AGENT_UNTAR_ISSUE
            is UploadError -> AGENT_UPLOAD_ISSUE
            is DownloadError -> AGENT_DOWNLOAD_ISSUE
            is JavaIsMissingError -> JAVA_MISSING
            is LaunchError -> AGENT_LAUNCH_ISSUE
            is SshDeployFailed -> SSH_GENERIC_ISSUE
            is NoDiskSpace -> NO_DISK_SPACE
            is SelfCheckError -> AGENT_SELF_CHECK_FAILED
            is ConnectionRefused -> CONNECTION_REFUSED
            is ConnectionTimeout -> CONNECTION_TIMEOUT
            is AuthenticationError -> SSH_AUTH_ISSUE
            is HostUnreachable -> HOST_UNREACHABLE
            is UnresolvedHostname -> UNRESOLVED_HOSTNAME
            is TooWidePermissions -> SSH_TOO_WIDE_PERMISSIONS
            is InaccessibleFile -> SSH_INACCESSIBLE_FILE
            is HostKeyVerificationFailed -> SSH_HOST_KEY_VERIFICATION_FAILED
            is NonZeroExitCode -> SSH_GENERIC_ISSUE
            is SshAgentConflict -> SSH_AGENT_CONFLICT
            is CompositeError -> {
                // Recurses instead of logging the composite itself. A composite of three errors
                // yields three events, nested composites are flattened the same way, and an empty
                // composite yields none.
                ex.errors.forEach { logConnectionFailure(it) }
                return
            }

            is HandshakeFailed -> INCOMPATIBLE_AGENT
            is CancellationException -> CANCELLED
            else -> UNSPECIFIED
        }
        // Each event is keyed by provider id and environment id, and carries the connection type
        // derived from the current contents view.
        statisticsManager.logger.logVararg(Fus.Counters.RemoteDev.environmentConnectionFailed) {
            pluginId = devEnvironmentId.providerId.id
            environmentId = devEnvironmentId.environmentId
            cause = errorReportType
            connectionType = fusConnectionType
        }
    }

    override suspend fun connectImpl(): ConnectionResult {
        try {
            // The timed block covers RPC setup, including any SSH connect and agent deploy, plus
            // creation of the raw interfaces. The reported duration therefore includes deploy
            // time.
            val timedRawInterfaces = measureTimedValue {
                val (rpcClient, tunnelConnector) = getRpcClient(redeploy)

                // This fires when the RPC client's job completes for any reason. Cancelling
                // connectionJob then lets the cleanup coroutine started in handleAgentConnection
                // close the agent handle.
                rpcClient.coroutineContext.job.invokeOnCompletion {
                    Logger.info("RPC to environment: $devEnvironmentId finished. Cancelling the connection scope")
                    connectionJob.cancel()
                }
                // The raw interfaces receive outerScope, not the connection scope.
                rawInterfacesFactory.createRawInterfaces(devEnvironment, rpcClient, tunnelConnector, outerScope)
            }

            timedRawInterfaces.let {
                statisticsManager.logger.logVararg(Fus.Counters.RemoteDev.environmentConnected) {
                    pluginId = devEnvironmentId.providerId.id
                    environmentId = devEnvironmentId.environmentId
                    // inWholeMilliseconds truncates, so a duration of 1.9 ms is reported as 1.
                    duration = it.duration.inWholeMilliseconds
                    connectionType = fusConnectionType
                }
            }

            return ConnectionResult.Success(timedRawInterfaces.value)
        } catch (ex: Throwable) {
            // Every failure is counted before any redeploy decision. A handshake failure that ends
            // as ConnectionResult.Redeploy still produces an INCOMPATIBLE_AGENT event.
            logConnectionFailure(ex)
            // Only a first attempt (redeploy false) can turn a HandshakeFailed into a Redeploy
            // result. Any other exception, and any failure during a redeploy attempt, is rethrown.
            if (!redeploy && ex is HandshakeFailed) {
                when (val failedHandshake = ex.failedHandshake) {
                    is HandshakeResult.ClientFailure -> {
                        // A client-side failure carries its own redeploy flag, and that flag alone
                        // decides the outcome.
                        if (failedHandshake.redeploy) {
                            return ConnectionResult.Redeploy
                        } else {
                            throw ex
                        }
                    }
                    is HandshakeResult.Error -> {
                        // A handshake error triggers a redeploy only when the contents view
                        // declares that it supports one.
                        if (contentsView.supportsRedeploy) {
                            return ConnectionResult.Redeploy
                        } else {
                            throw ex
                        }
                    }
                    else -> {
                        // Any other handshake result cannot be cured by redeploying, so it is
                        // rethrown.
                        throw ex
                    }
                }
            }
            throw ex
        }
    }

    /**
     * Returns a connected RPC client together with the tunnel connector for the chosen route. A
     * ManualEnvironmentContentsView that implements neither trait, or any other view, fails with
     * IllegalStateException.
     */
    private suspend fun getRpcClient(redeploy: Boolean): Pair<ToolboxKrpcClient, HostTunnelConnector> {
        return when (contentsView) {
            is AgentConnectionBasedEnvironmentContentsView -> {
                // An agent-based view must supply a connector up front. A null connector aborts
                // the attempt before any agent handle is requested.
                val tunnelConnector = contentsView.getConnector(devEnvironmentId)
                    ?: error("$devEnvironmentId contents view doesn't provide ${HostTunnelConnector::class.simpleName}")
                val agentConnectionHandle = contentsView.getAgentConnectionHandle(redeploy)
                handleAgentConnection(agentConnectionHandle, tunnelConnector)
            }

            is SshEnvironmentContentsView -> {
                val sshConnectionInfo = contentsView.getConnectionInfo()
                val deploymentSettings = contentsView.deploymentSettings.let { possibleDeploymentSettings ->
                    // in case the deployment target is missing from the deployment settings, use the forced one
                    if (possibleDeploymentSettings.deploymentTarget == null) {
                        possibleDeploymentSettings.copy(deploymentTarget = forcedDeployTarget)
                    } else possibleDeploymentSettings
                }
                // The SSH connection is opened before deployment because the deploy inputs need
                // it. They also receive the same mutable agent and description state flows that
                // this connection was built with.
                val sshConnection = sshConnectionService.connect(devEnvironmentId, sshConnectionInfo)

                val deployInputs = DeployProcess.DeploymentInputs(devEnvironmentId.environmentId, sshConnection, agentState, descriptionState, deploymentSettings, redeploy)
                val deployScope = coroutineContext
                val deployOutput = deployProcess.startDeploy(deployInputs, deployScope)
                handleDeployOutput(deployOutput)
            }

            is ManualEnvironmentContentsView -> error("Contents view should implement at least one trait other than ${ManualEnvironmentContentsView::class.simpleName}")
            else -> error("${contentsView::class.java} doesn't implement proper ${EnvironmentContentsView::class.simpleName} interfaces")
        }
    }

    /**
     * Unpacks the deploy result and continues on the same path that agent-based views take.
     */
    private suspend fun handleDeployOutput(deployOutput: DeployProcess.DeploymentOutputs): Pair<ToolboxKrpcClient, HostTunnelConnector> {
        val agentConnectionHandle = deployOutput.agentConnectionHandle
        val tunnelConnector = deployOutput.tunnelConnector
        return handleAgentConnection(agentConnectionHandle, tunnelConnector)
    }

    /**
     * Registers cleanup for the agent handle, then runs the RPC handshake. The cleanup coroutine
     * is launched in GlobalScope on the IO dispatcher, so it is not a child of the connection and
     * can wait for connectionJob to finish.
     */
    private suspend fun handleAgentConnection(
        agentConnectionHandle: AgentConnectionHandle,
        originalTunnelConnector: HostTunnelConnector,
    ): Pair<ToolboxKrpcClient, HostTunnelConnector> {
        // closes the agent connection once the connection job has completed
        GlobalScope.launch(Dispatchers.IO + CoroutineName("Connection cleanup $devEnvironmentId")) {
            // join returns after completion or cancellation, so the handle is closed in both
            // cases, including the cancellation triggered when the RPC job ends.
            connectionJob.join()
            Logger.debug("Cleaning up the connection in environment $devEnvironmentId")
            agentConnectionHandle.close()
            Logger.debug("Finished cleaning up the connection in environment $devEnvironmentId")
        }
        // The view is asked for a connector again after the agent or deploy step. Its answer wins,
        // and the connector passed in serves only as the fallback.
        val tunnelConnector = contentsView.getConnector(devEnvironmentId) ?: originalTunnelConnector
        // Cleanup is registered before this call, so a failed handshake still has its handle
        // closed once connectionJob completes.
        val rpcClient = establishRpcConnection(agentConnectionHandle)
        return rpcClient to tunnelConnector
    }

    /**
     * Turns the agent connection into a remote process, then performs the handshake. A handshake
     * failure becomes HandshakeFailed carrying this environment's feature list, and connectImpl
     * inspects that exception to decide on a redeploy.
     */
    private suspend fun establishRpcConnection(agentConnectionHandle: AgentConnectionHandle): ToolboxKrpcClient {
        val agentConnection = agentConnectionHandle.getAgentConnection()
        val remoteToolboxProcess = agentConnection.toRemoteToolboxProcess(devEnvironmentId.environmentId)
        // Published before the handshake, so transportStats already tracks the new process even
        // when the handshake fails.
        transportStatsFlowSource.value = remoteToolboxProcess.transportStats

        val client = if (Build.isSNAPSHOT) clientFactory.create(remoteToolboxProcess, contentsView.supportsRedeploy, scope) else clientFactory.create(remoteToolboxProcess, contentsView.supportsRedeploy, scope)
        // client.connect() reports a handshake failure as a result value rather than throwing. It
        // is logged here with its message and then converted into an exception.
        when (val connectionResult = client.connect()) {
            is RpcConnectionResult.Failure -> {
                Logger.warn("Handshake failed for host ${devEnvironmentId.environmentId}: ${connectionResult.handshakeFailure.retrieveErrorMessage()}")
                throw HandshakeFailed(devEnvironmentFeatures, connectionResult.handshakeFailure)
            }

            is RpcConnectionResult.Success -> return connectionResult.client
        }
    }
}
