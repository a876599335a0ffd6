package com.jetbrains.toolbox.api.remoteDev.deploy

/**
 * The system the agent is deployed to; AUTO finds it out.
 */
enum class DeploymentTarget {
    AUTO,
    LINUX,
    WINDOWS
}
