package com.jetbrains.toolbox.api.remoteDev.environments

import com.jetbrains.toolbox.api.remoteDev.connection.AgentConnectionHandle

/**
 * An environment whose provider connects to the agent itself.
 */
interface AgentConnectionBasedEnvironmentContentsView : EnvironmentContentsView {
    fun getAgentConnectionHandle(redeploy: Boolean): AgentConnectionHandle
}
