/*
 * Implements the connection factory by holding the shared services (deploy process, SSH connection
 * service, remote client factory, raw interfaces factory, statistics manager). Each call to create
 * pairs them with that call's per-environment arguments. It then builds a new
 * EnvironmentConnectionImpl, and nothing is cached between calls.
 */
package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.api.remoteDev.deploy.DeploymentTarget
import com.jetbrains.toolbox.api.remoteDev.environments.EnvironmentContentsView
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentFeature
import com.jetbrains.toolbox.gateway.RawInterfacesFactory
import com.jetbrains.toolbox.gateway.deploy.DeployProcess
import com.jetbrains.toolbox.gateway.ssh.SshConnectionService
import com.jetbrains.toolbox.gateway.states.AgentState
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.rpc.RemoteToolboxClientFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

class EnvironmentConnectionFactoryImpl(
    private val deployProcess: DeployProcess,
    private val sshConnectionService: SshConnectionService,
    private val clientFactory: RemoteToolboxClientFactory,
    private val rawInterfacesFactory: RawInterfacesFactory,
    private var statisticsManager: StatisticsManager
) : EnvironmentConnectionFactory {
    /**
     * The return type is narrowed to EnvironmentConnectionImpl, which Kotlin allows for overrides,
     * so holders of this concrete factory get the concrete connection without a cast. Parameter
     * names differ from the interface's, and named arguments resolve against whichever type the
     * caller sees.
     */
    override fun create(
        devEnvironment: DevEnvironment,
        devEnvironmentFeatures: List<DevEnvironmentFeature>,
        contentsView: EnvironmentContentsView,
        agentState: MutableStateFlow<AgentState>,
        descriptionState: MutableStateFlow<EnvironmentDescription>,
        deployTarget: DeploymentTarget,
        redeploy: Boolean,
        environmentScope: CoroutineScope
    ): EnvironmentConnectionImpl {
        // Arguments are positional: per-call values first, then the factory's services, so their
        // order has to match the constructor's parameter order exactly.
        return EnvironmentConnectionImpl(
            devEnvironment,
            devEnvironmentFeatures,
            contentsView,
            agentState,
            descriptionState,
            deployTarget,
            redeploy,
            environmentScope,
            deployProcess,
            sshConnectionService,
            clientFactory,
            rawInterfacesFactory,
            statisticsManager
        )
    }
}
