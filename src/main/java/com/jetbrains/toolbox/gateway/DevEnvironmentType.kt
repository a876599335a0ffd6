package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.api.remoteDev.states.StandardRemoteEnvironmentState

/**
 * The kind of an environment by its current state, used to rank environments in lists.
 */
enum class DevEnvironmentType {
    WORKING,
    STARTING,
    STOPPED,
}

/**
 * Reachable environments are working; those being created, started or restarted are starting;
 * all others are stopped.
 */
val DevEnvironment.type: DevEnvironmentType
    get() {
        val state = state.value
        return when {
            state.isReachable -> DevEnvironmentType.WORKING
            state == StandardRemoteEnvironmentState.Created ||
                state == StandardRemoteEnvironmentState.Initializing ||
                state == StandardRemoteEnvironmentState.Activating ||
                state == StandardRemoteEnvironmentState.Restarting -> DevEnvironmentType.STARTING
            else -> DevEnvironmentType.STOPPED
        }
    }
