/*
 * Declares the factory that builds an EnvironmentConnection from a dev environment, its feature
 * list, a contents view, agent-state and description flows, a deployment target, a redeploy flag
 * and a coroutine scope.
 */
package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.api.remoteDev.deploy.DeploymentTarget
import com.jetbrains.toolbox.api.remoteDev.environments.EnvironmentContentsView
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentFeature
import com.jetbrains.toolbox.gateway.states.AgentState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

interface EnvironmentConnectionFactory {
    /**
     * The state flows are typed as MutableStateFlow, so the connection gets write access to the
     * same agent state and description the caller observes.
     */
    fun create(
        devEnvironment: DevEnvironment,
        allEnvironmentFeatures: List<DevEnvironmentFeature>,
        pageView: EnvironmentContentsView,
        environmentStateEmitter: MutableStateFlow<AgentState>,
        environmentDescriptionEmitter: MutableStateFlow<EnvironmentDescription>,
        target: DeploymentTarget,
        quickTriageRedeploy: Boolean,
        coroutineScope: CoroutineScope
    ): EnvironmentConnection
}
