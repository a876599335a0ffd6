package com.jetbrains.toolbox.api.remoteDev.deploy

/**
 * How the agent is deployed to an SSH environment; null leaves the choice to the app.
 */
data class DeploymentSettings(
    val deploymentTarget: DeploymentTarget? = null,
    /**
     * The folder that holds the agent on the environment.
     */
    val tbcliLocationOverride: String? = null,
    val useInteractiveSsh: Boolean? = null
)
