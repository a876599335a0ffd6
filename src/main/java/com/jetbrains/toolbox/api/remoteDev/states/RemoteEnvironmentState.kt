package com.jetbrains.toolbox.api.remoteDev.states

/**
 * The state of a remote environment as its provider reports it.
 */
sealed interface RemoteEnvironmentState {
    /**
     * Whether the agent on the environment can be reached in this state.
     */
    val isReachable: Boolean

    /**
     * Whether this state is shown instead of the agent's idle states.
     */
    val isPriorityShow: Boolean
}
