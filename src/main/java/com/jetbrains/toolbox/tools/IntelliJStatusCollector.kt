/*
 * Matches IntelliJ status reports, keyed by channel, to tracked processes by pid and forwards each
 * as a Status event. Reports for unknown pids go to the manager's legacy discovery instead. The
 * event's health comes from UI-thread responsiveness, its projects from open project paths, and
 * its remote-dev part from the join link plus the tool id and build number held in the channel's
 * state.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.intellij.IntelliJStatusJson
import com.jetbrains.toolbox.interop.Pid
import com.jetbrains.toolbox.tools.ToolProcessManagerImpl.Companion.ToolProcessImpl
import com.jetbrains.toolbox.tools.ToolProcessManagerImpl.ToolProcessId
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ProjectId
import com.jetbrains.toolbox.tools.model.ToolProcessEvent
import com.jetbrains.toolbox.tools.model.ToolRemoteDevStatus
import java.util.concurrent.CancellationException
import org.tinylog.kotlin.Logger

internal class IntelliJStatusCollector(private val processes: Map<ToolProcessId, ToolProcessImpl>, private val manager: ToolProcessManagerImpl) {

    suspend operator fun invoke(intelliJStatuses: Map<ChannelId, IntelliJStatusJson>) {
        intelliJStatuses.forEach { (id, status) ->
            val pidWrapper = Pid(status.pid)
            val process = processes[ToolProcessId(pidWrapper)]
            if (process == null) {
                // Unknown process: fall back to legacy discovery
                manager.legacyDiscovery(id, pidWrapper)
                return@forEach
            }

            // Projects without a path are dropped, and duplicate paths collapse into one entry.
            val projects = status.openProjects.mapNotNull { it.path?.let { ProjectId(it) } }.toSet()

            val state = manager.toolManager.channelState[id]?.value
            // When the channel has no state or no tool, WellKnownApplications.unknown and a
            // BuildNumber built from an empty string are used.
            val (applicationType, buildNumber) = state?.tool?.let { it.toolId to it.buildNumber }
                ?: (WellKnownApplications.unknown to BuildNumber(""))

            val link = status.joinLink
            // Without a join link no remote-dev status is sent.
            val remoteDevStatus = link?.let {
                ToolRemoteDevStatus.IntelliJ(
                    status.pid,
                    it,
                    status.isUserPresent,
                    status.secondSinceLastUserActivity,
                    status.isBackgroundTaskRunning,
                    applicationType = applicationType,
                    buildNumber = buildNumber
                )
            }

            try {
                process.stateMachine.process(
                    ToolProcessEvent.Status(
                        if (status.isUiThreadResponsive) ToolProcessEvent.Status.ProcState.Ok else ToolProcessEvent.Status.ProcState.Error,
                        projects,
                        remoteDevStatus
                    ),
                )
            } catch (t: Throwable) {
                // Cancellation is rethrown so the collector still stops; any other failure is only
                // logged and the next channel is processed.
                if (t is CancellationException) throw t
                Logger.warn(t, "Failed to report status")
            }
        }
    }
}
