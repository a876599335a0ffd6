/*
 * Holds the transition table of a tool process and the helpers that start it, drive it and watch
 * it exit. Events enter through process(). sendInitialEvent feeds the first event (Launch,
 * Discover or DiscoverViaStatus) and logs a throw instead of passing it on. runToolProcess hands
 * the machine to the manager's observeProcessState. processCreatedBlock waits on the OS process
 * handle, reports Exit unless the machine is already Terminated, and then takes the process id out
 * of the manager's map.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.StateMachine
import com.jetbrains.toolbox.common.stateMachine
import com.jetbrains.toolbox.tools.ToolProcessManagerImpl.Companion.ToolProcessImpl
import com.jetbrains.toolbox.tools.ToolProcessManagerImpl.ToolProcessId
import com.jetbrains.toolbox.tools.model.ToolProcessEvent
import com.jetbrains.toolbox.tools.model.ToolProcessState
import com.jetbrains.toolbox.tools.model.ToolProcessState.ProcExists
import com.jetbrains.toolbox.tools.model.ToolProcessState.ToolActive
import com.jetbrains.toolbox.tools.model.ToolProcessState.ToolError
import com.jetbrains.toolbox.tools.model.isRunning
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.future.await
import org.tinylog.kotlin.Logger

internal typealias ToolProcessStateMachine =
    StateMachine<ToolProcessState, ToolProcessEvent, ToolProcessEvent.Queueable, ToolProcessEvent.Multiqueueable>

/**
 * Picks the state from status.state. pid, channel and connection come from the current running
 * state, and projects and the remote development status come from the event. For example, an Error
 * status on a ToolActive state gives a ToolError with the same pid and connection. The when has no
 * else branch, so a new ProcState value must be handled here before the code compiles.
 */
private fun ToolProcessState.RunningProcess.withStatus(status: ToolProcessEvent.Status): ToolProcessState = when (status.state) {
    ToolProcessEvent.Status.ProcState.Ok -> ToolActive(pid, channelId, connection, status.projects, status.remoteDevStatus)
    ToolProcessEvent.Status.ProcState.Error -> ToolError(pid, channelId, connection, status.projects, status.remoteDevStatus)
}

/**
 * The life of one tool process: launched or discovered, attached, running with the status its tool
 * reports, shutting down, terminated.
 */
internal fun toolProcessStateMachine(): ToolProcessStateMachine = stateMachine(ToolProcessState.NoProcess) {
    // Only these three events have handlers from NoProcess in this table.
    state<ToolProcessState.NoProcess> {
        on<ToolProcessEvent.Launch> {
            ToolProcessState.Launching(it.channelId, it.projectPath, it.runAs, it.launchArguments, it.handleOut, it.handleErr, it.toolParametersOverride)
        }
        on<ToolProcessEvent.Discover> { ToolProcessState.Discovering(it.connection) }
        on<ToolProcessEvent.DiscoverViaStatus> { ToolProcessState.DiscoveringViaStatus(it.channelId, it.pid) }
    }
    state<ToolProcessState.Launching> {
        // The channel id from the attach event wins over the one given at launch. The connection
        // comes only from the event and may be null.
        on<ToolProcessEvent.Attach> { ProcExists(it.pid, it.channelId ?: channelId, it.connection, null) }
        on<ToolProcessEvent.Failure> { ToolProcessState.Terminated }
    }
    state<ToolProcessState.Discovering> {
        // The opposite fallback to Launching: the connection falls back to the discovered one, and
        // the channel id comes only from the event.
        on<ToolProcessEvent.Attach> { ProcExists(it.pid, it.channelId, it.connection ?: connection, null) }
        on<ToolProcessEvent.Failure> { ToolProcessState.Terminated }
    }
    state<ToolProcessState.DiscoveringViaStatus> {
        on<ToolProcessEvent.Attach> { ProcExists(it.pid, it.channelId ?: channelId, it.connection, null) }
        on<ToolProcessEvent.Failure> { ToolProcessState.Terminated }
    }
    // Attached but with no status yet. A timeout leaves it unchanged, while in ToolActive a
    // timeout drops to ToolError.
    state<ProcExists> {
        on<ToolProcessEvent.Status> { withStatus(it) }
        on<ToolProcessEvent.StatusTimeout> { this }
        on<ToolProcessEvent.Discover> { copy(connection = it.connection) }
        on<ToolProcessEvent.InjectChannelId> { copy(channelId = it.channelId) }
        on<ToolProcessEvent.Request.Shutdown> { ToolProcessState.Exiting(pid, it.forced, channelId) }
        on<ToolProcessEvent.Exit> { ToolProcessState.Terminated }
    }
    state<ToolActive> {
        on<ToolProcessEvent.Status> { withStatus(it) }
        // a tool that stops answering is shown in error until it answers again
        on<ToolProcessEvent.StatusTimeout> { ToolError(pid, channelId, connection, projects, remoteDevStatus) }
        on<ToolProcessEvent.Discover> { copy(connection = it.connection) }
        on<ToolProcessEvent.InjectChannelId> { copy(channelId = it.channelId) }
        on<ToolProcessEvent.Request.Shutdown> { ToolProcessState.Exiting(pid, it.forced, channelId) }
        on<ToolProcessEvent.Exit> { ToolProcessState.Terminated }
    }
    // A later Ok status brings it back to ToolActive through withStatus.
    state<ToolError> {
        on<ToolProcessEvent.Status> { withStatus(it) }
        on<ToolProcessEvent.StatusTimeout> { this }
        on<ToolProcessEvent.Discover> { copy(connection = it.connection) }
        on<ToolProcessEvent.InjectChannelId> { copy(channelId = it.channelId) }
        on<ToolProcessEvent.Request.Shutdown> { ToolProcessState.Exiting(pid, it.forced, channelId) }
        on<ToolProcessEvent.Exit> { ToolProcessState.Terminated }
    }
    // Status and timeouts leave Exiting unchanged, so a late report can't bring back a process
    // that is shutting down. On Failure the connection is dropped to null.
    state<ToolProcessState.Exiting> {
        on<ToolProcessEvent.Exit> { ToolProcessState.Terminated }
        // the shutdown didn't succeed: the process still runs
        on<ToolProcessEvent.Failure> { ProcExists(pid, channelId, null, null) }
        on<ToolProcessEvent.Status> { this }
        on<ToolProcessEvent.StatusTimeout> { this }
    }
    // Terminated has no handlers.
    state<ToolProcessState.Terminated> {}
}

/**
 * Drives [toolProcess] through its states with the manager's workers until it terminates and [scope] is cancelled.
 */
internal suspend fun ToolProcessStateMachine.runToolProcess(toolProcess: ToolProcessImpl, scope: CoroutineScope, workers: ToolProcessManagerImpl) {
    // coroutineScope returns only after every coroutine that observeProcessState starts in it has
    // finished.
    coroutineScope { workers.observeProcessState(this, toolProcess, scope, this@runToolProcess) }
}

internal fun ToolProcessStateMachine.sendInitialEvent(initial: ToolProcessEvent) {
    try {
        // A throw here is only logged, so the caller isn't told that the first event failed.
        process(initial)
    } catch (t: Throwable) {
        Logger.error(t, "Cannot start a tool process with $initial")
    }
}

/**
 * Runs once a process is attached and listed: reports its exit to the state machine, then takes it off the list.
 */
internal fun processCreatedBlock(
    attach: ToolProcessEvent.Attach,
    stateMachine: ToolProcessStateMachine,
    manager: ToolProcessManagerImpl,
    id: ToolProcessId,
): suspend CoroutineScope.() -> Unit = {
    try {
        // Suspends until the OS reports that the process has ended.
        attach.processHandle.onExit().await()
        // the attach event is handled right after the process is listed: wait for it
        val state = stateMachine.state.first { it.isRunning || it is ToolProcessState.Exiting || it == ToolProcessState.Terminated }
        // An Exit already handled in Exiting, or a Failure, has made the state Terminated; a
        // second Exit is not sent.
        if (state != ToolProcessState.Terminated) {
            stateMachine.process(ToolProcessEvent.Exit(attach.pid))
        }
    } catch (t: IllegalStateException) {
        Logger.warn(t, "Cannot report the exit of ${attach.pid}")
    } finally {
        // Runs on success, failure or cancellation, so the manager's map never keeps an exited
        // process.
        manager._processes.update { it - id }
    }
}
