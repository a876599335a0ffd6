package com.jetbrains.toolbox.api.remoteDev.environments

/**
 * What an environment offers for its contents; the kinds below say how it is reached.
 */
interface EnvironmentContentsView {
    /**
     * Whether the app may redeploy the agent when the running one can't serve it.
     */
    val supportsRedeploy: Boolean get() = false
}
