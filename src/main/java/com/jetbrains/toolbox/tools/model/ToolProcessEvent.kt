/*
 * Defines the sealed set of events that describe what happens to a tool process: launching it,
 * discovering it through a connection or a status query, attaching to it, injecting its channel
 * id, reporting failures, status, shutdown requests, exit and a status timeout. Because the
 * hierarchy is sealed, a `when` over these events can be exhaustive. Marker interfaces single out
 * the events that may be queued.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.interop.Pid
import com.jetbrains.toolbox.interop.ProcessOutputHandler
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.station.comms.services.IdeConnection
import com.jetbrains.toolbox.tools.launcher.ToolParameters

sealed interface ToolProcessEvent {
    /**
     * Marker for events that may be queued; here only `Request` and `Multiqueueable` extend it.
     */
    sealed interface Queueable : ToolProcessEvent

    /**
     * Launch a process.
     */
    public data class Launch(
        public val channelId: ChannelId,
        public val projectPath: String?,
        public val runAs: RunAsMode?,
        public val launchArguments: List<String>?,
        public val handleOut: ProcessOutputHandler?,
        public val handleErr: ProcessOutputHandler?,
        public val toolParametersOverride: ToolParameters?,
    ) : ToolProcessEvent

    /**
     * A new connection arrived.
     */
    data class Discover(val connection: IdeConnection) : ToolProcessEvent

    /**
     * Discover process via status command.
     */
    data class DiscoverViaStatus(val channelId: ChannelId, val pid: Pid) : ToolProcessEvent

    /**
     * Attach to an existing process.
     */
    data class Attach(
        public val processHandle: ProcessHandle,
        public val pid: Pid,
        public val channelId: ChannelId?,
        public val connection: IdeConnection? = null,
    ) : ToolProcessEvent

    /**
     * Inject the channel id.
     */
    data class InjectChannelId(val channelId: ChannelId) : ToolProcessEvent

    /**
     * Handle a failure.
     */
    data class Failure(val cause: Throwable) : ToolProcessEvent

    /**
     * Provide an updated status.
     */
    public data class Status(
        val state: ProcState,
        val projects: Set<ProjectId>,
        val remoteDevStatus: ToolRemoteDevStatus?,
    ) : ToolProcessEvent {
        /**
         * Only two outcomes exist, so a `when` over a status's state needs just these two
         * branches.
         */
        sealed interface ProcState {
            data object Ok : ProcState
            data object Error : ProcState
        }
    }

    /**
     * Shutdown is the only request declared here, which makes it the only concrete queueable event
     * in this file.
     */
    sealed interface Request : Queueable {
        /**
         * Attempt to shut down the process.
         */
        public data class Shutdown(val forced: Boolean) : Request
    }

    public data class Exit(val pid: Pid) : ToolProcessEvent

    public data object StatusTimeout : ToolProcessEvent

    /**
     * Unlike the sealed interfaces, this one is open, so types outside this file can implement it
     * and become queueable.
     */
    public interface Multiqueueable : Queueable
}
