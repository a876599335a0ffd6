/*
 * Ends a tool process for an Exiting state, either by destroying it or by asking the tool to shut
 * down. It first attaches by pid, and a missing process surfaces as a NoSuchElementException
 * reported as Failure. Forced exits destroy the process directly, while graceful exits choose a
 * shutdown route in gracefulShutdown. A true result makes handle return null, a false one a
 * Failure, and a CancellationException is rethrown.
 */
package com.jetbrains.toolbox.tools.process.workers

import com.jetbrains.toolbox.fleet.FleetStatusManager
import com.jetbrains.toolbox.intellij.IntelliJDiscoveryStatusManager
import com.jetbrains.toolbox.intellij.IntelliJStatusManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.ToolProcessStateWorker
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.model.ToolProcessEvent
import com.jetbrains.toolbox.tools.model.ToolProcessState
import com.jetbrains.toolbox.tools.model.channelIdOrNull
import kotlin.coroutines.cancellation.CancellationException
import kotlin.reflect.KClass
import org.tinylog.kotlin.Logger

class ExitingStateWorker(
    private val toolManager: ToolManager,
    private val intelliJDiscoveryStatusManager: IntelliJDiscoveryStatusManager,
    private val intelliJStatusManager: IntelliJStatusManager,
    private val fleetStatusManager: FleetStatusManager,
    private val processLauncher: ProcessLauncher
) : ToolProcessStateWorker<ToolProcessState.Exiting> {
  override val state: KClass<ToolProcessState.Exiting> = ToolProcessState.Exiting::class

  override suspend fun handle(state: ToolProcessState.Exiting): ToolProcessEvent? {
    return runCatching {
      // Throwing here routes the missing process through getOrElse, so it is logged and wrapped in
      // a Failure like any other error.
      val toolProcess = processLauncher.attach(state.pid.value) ?: throw NoSuchElementException("Process not found")

      val success = if (state.forced) {
        toolProcess.destroyForcibly()
      } else {
        gracefulShutdown(state)
      }

      // Success returns null, so a completed termination produces no event; only unsuccessful ones
      // are reported.
      if (success) {
        null
      } else {
        Logger.warn("Termination of the process ${state.pid} wasn't successful")
        ToolProcessEvent.Failure(IllegalStateException("Termination of the process ${state.pid} wasn't successful"))
      }

    }.getOrElse {
      // Unlike the other workers, any CancellationException is rethrown here, whether or not the
      // coroutine itself was cancelled.
      if (it is CancellationException) throw it
      Logger.warn(it, "Error during process ${state.pid} termination")
      ToolProcessEvent.Failure(it)
    }
  }

  /**
   * Picks the first matching route: Fleet via its channel, then discovery if the discovery status
   * lists the pid, then the built-in server via the channel, and discovery otherwise. For example,
   * a non-Fleet channel whose pid is absent from the discovery status goes through
   * intelliJStatusManager.shutdown(channelId).
   */
  private suspend fun gracefulShutdown(state: ToolProcessState.Exiting): Boolean {
    // Without a known channel the shutdown falls back to discovery
    val channelId = state.channelIdOrNull
    val isFleet = toolManager.model.value[channelId]?.tool?.toolId == WellKnownApplications.fleet
    // A null status map or a pid missing from it both give false.
    val supportDiscovery = intelliJDiscoveryStatusManager.status.value?.containsKey(state.pid) == true

    // The null check on channelId also lets Kotlin smart-cast it to non-null for the shutdown
    // call.
    return if (channelId != null && isFleet) {
      Logger.debug("Shutting down Fleet (${state.pid})")
      fleetStatusManager.shutdown(channelId)
    } else if (supportDiscovery) {
      Logger.debug("Shutting down IDE (${state.pid})")
      intelliJDiscoveryStatusManager.shutdown(state.pid)
    } else if (channelId != null) {
      Logger.debug("Shutting down IDE (${state.pid}) via built in server")
      intelliJStatusManager.shutdown(channelId)
    } else {
      Logger.warn("No channel id found for pid ${state.pid}, falling back to discovery")
      intelliJDiscoveryStatusManager.shutdown(state.pid)
    }
  }
}
