package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.api.ui.actions.ActionDescription
import kotlinx.coroutines.flow.StateFlow

/**
 * What an environment can do beyond showing itself.
 */
sealed interface DevEnvironmentFeature {
    /**
     * The environment connects on request; true when it is connected afterwards.
     */
    interface Connectable : DevEnvironmentFeature {
        suspend fun connect(): Boolean
    }

    /**
     * The app deploys the agent; [force] kills the agents that run there first.
     */
    interface Deployable : DevEnvironmentFeature {
        suspend fun redeploy(force: Boolean)
    }

    /**
     * The environment's plugin adds actions to its page.
     */
    interface WithPluginProvidedActions : DevEnvironmentFeature {
        val actions: StateFlow<List<ActionDescription>>?
    }
}
