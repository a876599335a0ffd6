/*
 * Starts a Toolbox agent over an SSH connection and turns it into an agent connection handle and a
 * host tunnel connector. startDeploy asks the deployer to start the agent within a time limit,
 * then forwards the agent's TCP listening port through the agent's SSH process. The same process
 * is also wrapped in a tunnel connector. Agent-connection work runs in a child scope of the
 * caller's context, while the tunnel connector gets the global scope given to the constructor.
 */
package com.jetbrains.toolbox.gateway.deploy

import com.jetbrains.toolbox.agent.ListenOn
import com.jetbrains.toolbox.api.remoteDev.connection.AgentConnectionHandle
import com.jetbrains.toolbox.api.remoteDev.connection.HostTunnelConnector
import com.jetbrains.toolbox.api.remoteDev.deploy.DeploymentSettings
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.gateway.deploy.ssh.SshToolboxAgentDeployer
import com.jetbrains.toolbox.gateway.error.DeployError
import com.jetbrains.toolbox.gateway.ssh.SshConnection
import com.jetbrains.toolbox.gateway.ssh.SshPortForwarder
import com.jetbrains.toolbox.gateway.ssh.SshProcess
import com.jetbrains.toolbox.gateway.ssh.connection.SshHostTunnelConnector
import com.jetbrains.toolbox.gateway.states.AgentState
import java.net.InetAddress
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.job
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow

class DeployProcess(
  private val toolboxAgentDeployer: SshToolboxAgentDeployer,
  private val globalCoroutineScope: CoroutineScope,
) {

  class DeploymentInputs(
    val environmentId: String,
    val sshConnection: SshConnection,
    val agentState: MutableStateFlow<AgentState>,
    val descriptionState: MutableStateFlow<EnvironmentDescription>,
    val deploymentSettings: DeploymentSettings,
    val forcefulDeploy: Boolean,
  )

  data class DeploymentOutputs(
    val agentConnectionHandle: AgentConnectionHandle,
    val tunnelConnector: HostTunnelConnector,
  )

  suspend fun startDeploy(
    inputs: DeploymentInputs,
    connectionContext: CoroutineContext,
  ): DeploymentOutputs {
    /**
     * The SupervisorJob is a child of the caller's job, so cancelling the connection context
     * cancels all agent work, but one failed child does not cancel its siblings. The job extension
     * throws if connectionContext has no Job.
     */
    val agentConnectionScope =
      CoroutineScope(connectionContext + SupervisorJob(connectionContext.job) + Dispatchers.IO)
    val agentStartTimeoutDuration = 300.seconds
    /**
     * On timeout, withTimeoutOrNull cancels startAgent and yields null, which becomes
     * DeployTimeout.
     */
    val result = withTimeoutOrNull(agentStartTimeoutDuration) {
      toolboxAgentDeployer.startAgent(
        inputs.sshConnection,
        inputs.deploymentSettings,
        agentConnectionScope,
        inputs.agentState,
        inputs.descriptionState,
        inputs.environmentId,
        inputs.forcefulDeploy,
      )
    } ?: throw DeployError.DeployTimeout(agentStartTimeoutDuration)
    /**
     * Splits the result into the agent's SSH process and the details of where the agent listens
     * and how to authenticate.
     */
    val (agentCommand, connectionDetails) = result

    val agentConnectionHandle = forwardAgentPort(
      agentCommand, connectionDetails.listenOn, connectionDetails.authToken, agentConnectionScope
    )
    /**
     * Takes globalCoroutineScope, not agentConnectionScope, so it does not use the per-connection
     * scope.
     */
    val tunnelConnector = SshHostTunnelConnector(agentCommand, globalCoroutineScope)

    return DeploymentOutputs(agentConnectionHandle, tunnelConnector)
  }

  private fun forwardAgentPort(
    agentCommand: SshProcess,
    listenOn: ListenOn,
    authToken: String?,
    agentConnectionScope: CoroutineScope,
  ): AgentConnectionHandle {
    // Only TCP listeners can be forwarded; a Uds or Udp listener fails the deploy with
    // SshDeployFailed.
    return when (listenOn) {
      is ListenOn.Tcp -> {
        // Local loopback is the forwarding source; the agent's reported address string is resolved
        // here with getByName.
        SshPortForwarder.forwardAgentConnection(
          InetAddress.getLoopbackAddress(),
          InetAddress.getByName(listenOn.address),
          listenOn.port,
          authToken,
          agentCommand,
          agentConnectionScope,
        )
      }

      is ListenOn.Uds -> throw DeployError.SshDeployFailed("Toolbox Agent listens on unsupported protocol: ${listenOn.presentableAddress}")
      is ListenOn.Udp -> throw DeployError.SshDeployFailed("Toolbox Agent listens on unsupported protocol: ${listenOn.presentableAddress}")
    }
  }
}
