/*
 * Enumerates the built-in states with their flags. Only Active, Unhealthy and PreparingTool are
 * reachable, and only Unhealthy and PreparingTool set isPriorityShow.
 */
package com.jetbrains.toolbox.api.remoteDev.states

/**
 * The states that the app knows how to show.
 */
enum class StandardRemoteEnvironmentState(
    override val isReachable: Boolean,
    override val isPriorityShow: Boolean = false
) : RemoteEnvironmentState {
    Active(true),
    Unhealthy(true, true),
    PreparingTool(true, true),
    Inactive(false),
    Created(false),
    Initializing(false),
    Activating(false),
    Restarting(false),
    Hibernating(false),
    Hibernated(false),
    Deleting(false),
    Deleted(false),
    Error(false),
    Unreachable(false),
    Failed(false),
    FailedToStart(false)
}
