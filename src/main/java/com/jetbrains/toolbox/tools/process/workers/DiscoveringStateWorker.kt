/*
 * Turns a Discovering state into the next process event by attaching to the running process whose
 * pid the connection reports. A successful attach yields an Attach event with the process handle,
 * the pid and whatever channel id the tool manager matches to the connection. A missing process or
 * any thrown error yields a Failure event instead. When no channel matches but the connection
 * reports an installation directory, a local tool scan is started for that directory.
 */
package com.jetbrains.toolbox.tools.process.workers

import com.jetbrains.toolbox.interop.Pid
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.ToolProcessStateWorker
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.model.ToolProcessEvent
import com.jetbrains.toolbox.tools.model.ToolProcessState
import com.jetbrains.toolbox.tools.provider.LocalToolProvider
import kotlin.reflect.KClass
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

class DiscoveringStateWorker(
  private val toolManager: ToolManager,
  private val processLauncher: ProcessLauncher,
  private val localToolProvider: LocalToolProvider
) : ToolProcessStateWorker<ToolProcessState.Discovering> {
  override val state: KClass<ToolProcessState.Discovering> = ToolProcessState.Discovering::class

  override suspend fun handle(state: ToolProcessState.Discovering): ToolProcessEvent {
    // runCatching is inline, so the early return below leaves handle directly and skips getOrElse.
    return runCatching {

      Logger.debug("Discovered process ${state.connection.pid}, attempting to attach")
      val fleetProcess = processLauncher.attach(state.connection.pid)
      if (fleetProcess == null) {
        Logger.debug("No process associated with pid ${state.connection.pid} found")
        return ToolProcessEvent.Failure(IllegalStateException("No process associated with pid ${state.connection.pid} found"))
      }

      // A null channel id does not stop the attach; the Attach event simply carries null.
      val channelIdd = toolManager.tryFindChannelId(state.connection)

      if (channelIdd == null) {
        // The scan only runs as a side effect; this call still returns Attach with a null channel,
        // and nothing is scanned when either the tool information or its directory is null.
        state.connection.intelliJToolInformation?.installationDirectory?.let { installationDirectory ->
          Logger.debug("No channel found for tool at $installationDirectory, triggering tool detection")
          localToolProvider.initiateToolScan(installationDirectory.toPath())
        }
      }

      ToolProcessEvent.Attach(fleetProcess, Pid(state.connection.pid), channelIdd, null)
    }.getOrElse {
      // runCatching also catches CancellationException; if the coroutine is cancelled this
      // rethrows, so cancellation is not reported as a Failure.
      currentCoroutineContext().ensureActive()
      Logger.warn(it, "Attaching to discovered process ${state.connection.pid} wasn't successful")
      ToolProcessEvent.Failure(it)
    }
  }
}
