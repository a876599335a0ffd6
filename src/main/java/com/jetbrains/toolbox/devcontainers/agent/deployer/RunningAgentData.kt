/*
 * Connection details of a running agent: an auth token and a TCP port.
 */
package com.jetbrains.toolbox.devcontainers.agent.deployer

data class RunningAgentData(private val jarHash: String?, val authToken: String?, val tcpPort: Int)
