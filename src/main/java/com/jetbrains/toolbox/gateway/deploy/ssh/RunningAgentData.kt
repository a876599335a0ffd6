package com.jetbrains.toolbox.gateway.deploy.ssh

import com.jetbrains.toolbox.agent.ConnectionDetails
import com.jetbrains.toolbox.gateway.ssh.SshProcess

/**
 * Result of having executed the agent deploy script.
 *
 * @param agentCommand the process corresponding to the agent's command.
 * @param connectionDetails the connection details of the agent.
 */
data class RunningAgentData(val agentCommand: SshProcess, val connectionDetails: ConnectionDetails)
