/*
 * Turns each discovery status snapshot into events on the matching process state machines: a
 * timeout becomes StatusTimeout, and a value becomes a Status event with UI responsiveness, open
 * project paths and optional remote-dev details. collectStatusUpdates applies every non-null
 * snapshot in turn.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.intellij.IntelliJDiscoveryStatusManager
import com.jetbrains.toolbox.interop.Pid
import com.jetbrains.toolbox.tools.ToolProcessManagerImpl.Companion.ToolProcessImpl
import com.jetbrains.toolbox.tools.ToolProcessManagerImpl.ToolProcessId
import com.jetbrains.toolbox.tools.model.ProjectId
import com.jetbrains.toolbox.tools.model.ToolProcessEvent
import com.jetbrains.toolbox.tools.model.ToolRemoteDevStatus
import com.jetbrains.toolbox.tools.model.pidOrNull
import java.util.concurrent.CancellationException
import org.tinylog.kotlin.Logger

private suspend fun updateProcessStatuses(
  statuses: Map<Pid, IntelliJDiscoveryStatusManager.Companion.Status>,
  processes: Map<ToolProcessId, ToolProcessImpl>
) {
  for ((pid, status) in statuses) {
    // Statuses are keyed by pid; a pid with no tracked process is logged and skipped.
    val process = processes[ToolProcessId(pid)]
    Logger.debug("Update status for $process: $status")
    if (process != null) {
      try {
        when (status) {
          is IntelliJDiscoveryStatusManager.Companion.Status.Timeout -> {
            process.stateMachine.process(ToolProcessEvent.StatusTimeout)
          }

          is IntelliJDiscoveryStatusManager.Companion.Status.Value -> {
            // Projects without a path are dropped, and duplicate paths collapse into one
            // ProjectId.
            process.stateMachine.process(
              ToolProcessEvent.Status(
                if (status.value.isUiThreadResponsive) {
                  ToolProcessEvent.Status.ProcState.Ok
                } else {
                  ToolProcessEvent.Status.ProcState.Error
                },
                status.value.openProjects
                  .mapNotNull { it.path?.let { path -> ProjectId(path) } }
                  .toSet(),
                status.value.intellijRemoteDevStatus?.let {
                  // Requires the current state to carry a pid; otherwise the non-null assertion
                  // throws, and no event is sent for this process.
                  ToolRemoteDevStatus.IntelliJ(
                    process.stateMachine.state.value.pidOrNull?.value!!,
                    it.joinLink,
                    it.isControllerConnected,
                    it.secondsSinceLastControllerActivity,
                    it.backgroundTasksRunning,
                    status.applicationType,
                    status.buildNumber
                  )
                }
              )
            )
          }
        }
      } catch (c: CancellationException) {
        // cancellation must reach the coroutine, not the failure log
        throw c
      } catch (t: Throwable) {
        // Other errors, including that assertion, are logged here, so the remaining pids are still
        // updated and the collection keeps running.
        Logger.warn(t, "Failed to report status")
      }
    }
  }
}

internal suspend fun ToolProcessManagerImpl.collectStatusUpdates(processes: Map<ToolProcessId, ToolProcessImpl>) {
  // Each snapshot is fully applied before the next one is collected.
  intelliJDiscoveryStatusManager.status.collect { statuses -> statuses?.let { updateProcessStatuses(it, processes) } }
}
