package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.interop.Pid
import com.jetbrains.toolbox.interop.ProcessOutputHandler
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.station.comms.services.IdeConnection
import com.jetbrains.toolbox.tools.launcher.ToolParameters

/**
 * Sealed, so a `when` over these states must cover every variant, and adding a variant makes each
 * such `when` fail to compile until it is updated.
 */
sealed interface ToolProcessState {

    /** No process currently running/active. */
    data object NoProcess : ToolProcessState

    /** Launching process is in progress. */
    data class Launching(
        val channelId: ChannelId,
        val projectPath: String?,
        val runAs: RunAsMode?,
        val launchArguments: List<String>?,
        val handleOut: ProcessOutputHandler?,
        val handleErr: ProcessOutputHandler?,
        val toolParametersOverride: ToolParameters?,
    ) : ToolProcessState

    /**
     * Only the RunningProcess variants implement this. Exiting and DiscoveringViaStatus also carry
     * a pid but are not HasPid, so an `is HasPid` check misses them.
     */
    sealed interface HasPid {
        val pid: Pid
    }

    /**
     * IDE has been started but its status is not yet known: not active but not terminated either.
     * Connection to IDE can be established at this point, but the status of the IDE is still unknown.
     */
    data class Discovering(
        override val connection: IdeConnection
    ) : ToolProcessState, MaybeHasConnection

    /** Variant of [Discovering] that knows the channel and process id instead of a connection. */
    data class DiscoveringViaStatus(
        val channelId: ChannelId,
        val pid: Pid,
    ) : ToolProcessState

    /** For [RunningProcess] and [Exiting]. */
    sealed interface MaybeHasChannelId {
        /**
         * Launching and DiscoveringViaStatus have a non-null channelId but do not implement this
         * interface.
         */
        val channelId: ChannelId?
    }

    /** For [Discovering] and [RunningProcess]. */
    sealed interface MaybeHasConnection {
        /**
         * Discovering narrows this to a non-null connection.
         */
        val connection: IdeConnection?
    }

    /** For [RunningProcess] only. */
    sealed interface MaybeHasRemoteDevStatus {
        val remoteDevStatus: ToolRemoteDevStatus?
    }

    /**
     * Groups ProcExists, ToolActive and ToolError so callers can read pid, channel, connection and
     * remote-dev status without matching each one.
     */
    sealed interface RunningProcess : ToolProcessState, HasPid, MaybeHasChannelId, MaybeHasConnection, MaybeHasRemoteDevStatus

    /** The tool process exists, but it hasn't yet revealed if it's going to be connected and reachable. */
    data class ProcExists(
        override val pid: Pid,
        override val channelId: ChannelId?,
        override val connection: IdeConnection?,
        override val remoteDevStatus: ToolRemoteDevStatus?,
    ) : RunningProcess

    /**
     * ProcExists does not implement this, so a process gets projects only once it is active or in
     * error.
     */
    sealed interface HasProjects {
        val projects: Set<ProjectId>
    }

    /** The tool process is running as an active process. */
    data class ToolActive(
        override val pid: Pid,
        override val channelId: ChannelId?,
        override val connection: IdeConnection?,
        override val projects: Set<ProjectId>,
        override val remoteDevStatus: ToolRemoteDevStatus?,
    ) : RunningProcess, HasProjects

    /** Same as [ToolActive], but in an error state. */
    data class ToolError(
        override val pid: Pid,
        override val channelId: ChannelId?,
        override val connection: IdeConnection?,
        override val projects: Set<ProjectId>,
        override val remoteDevStatus: ToolRemoteDevStatus?,
    ) : RunningProcess, HasProjects

    /**
     * The tool process exists, but is shutting down; [forced] tells whether the shutdown is forced.
     */
    data class Exiting(
        val pid: Pid,
        val forced: Boolean,
        override val channelId: ChannelId?,
    ) : ToolProcessState, MaybeHasChannelId

    /** The tool process has terminated. */
    data object Terminated : ToolProcessState
}

/**
 * True only for RunningProcess and its subtypes.
 */
public val ToolProcessState.isRunning: Boolean
    get() = this is ToolProcessState.RunningProcess

/**
 * Null for any state that does not implement HasPid.
 */
public val ToolProcessState.pidOrNull: Pid?
    get() {
        if (this is ToolProcessState.HasPid) {
            return this.pid
        }
        return null
    }

/**
 * Null whenever the state does not implement MaybeHasChannelId.
 */
public val ToolProcessState.channelIdOrNull: ChannelId?
    get() {
        if (this is ToolProcessState.MaybeHasChannelId) {
            return this.channelId
        }
        return null
    }

public val ToolProcessState.connectionOrNull: IdeConnection?
    get() {
        if (this is ToolProcessState.MaybeHasConnection) {
            return this.connection
        }
        return null
    }
