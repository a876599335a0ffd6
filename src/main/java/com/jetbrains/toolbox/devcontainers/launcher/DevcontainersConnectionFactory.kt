/*
 * Builds DevcontainersConnection instances. The Docker engine, agent deployer, RPC client factory
 * and raw-interfaces factory are fixed once for the factory. The environment, its states, the
 * deploy flag and the scope are supplied on each call.
 */
package com.jetbrains.toolbox.devcontainers.launcher

import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.devcontainers.agent.deployer.DockerToolboxAgentDeployer
import com.jetbrains.toolbox.docker.DockerEngine
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentFeature
import com.jetbrains.toolbox.gateway.RawInterfacesFactory
import com.jetbrains.toolbox.gateway.states.AgentState
import com.jetbrains.toolbox.rpc.RemoteToolboxClientFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The four constructor dependencies are passed unchanged to every connection it creates.
 */
class DevcontainersConnectionFactory(
    private val dockerEngine: DockerEngine,
    private val dockerToolboxAgentDeployer: DockerToolboxAgentDeployer,
    private val clientFactory: RemoteToolboxClientFactory,
    private val rawInterfacesFactory: RawInterfacesFactory
) {
    /**
     * Each call returns a new connection and nothing is cached. The caller's state flows are
     * passed in by reference, so the connection updates the caller's own agent and description
     * state.
     */
    fun create(
        devEnvironment: DevEnvironment,
        devEnvironmentFeatures: List<DevEnvironmentFeature>,
        agentState: MutableStateFlow<AgentState>,
        descriptionState: MutableStateFlow<EnvironmentDescription>,
        forcefulDeploy: Boolean,
        outerScope: CoroutineScope
    ): DevcontainersConnection = DevcontainersConnection(
        dockerEngine = dockerEngine,
        devEnvironment = devEnvironment,
        devEnvironmentFeatures = devEnvironmentFeatures,
        agentState = agentState,
        descriptionState = descriptionState,
        dockerToolboxAgentDeployer = dockerToolboxAgentDeployer,
        forcefulDeploy = forcefulDeploy,
        clientFactory = clientFactory,
        rawInterfacesFactory = rawInterfacesFactory,
        outerScope = outerScope,
    )
}
