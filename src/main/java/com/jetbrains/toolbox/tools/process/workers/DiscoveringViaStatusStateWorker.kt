/*
 * Attaches to a process discovered through the built-in server, whose pid and channel id both
 * already sit in the state, and returns an Attach event for it. No channel lookup or tool scan is
 * needed here. A missing process or any Exception becomes a Failure event, except that
 * cancellation of the coroutine is rethrown.
 */
package com.jetbrains.toolbox.tools.process.workers

import com.jetbrains.toolbox.tools.ToolProcessStateWorker
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.model.ToolProcessEvent
import com.jetbrains.toolbox.tools.model.ToolProcessState
import kotlin.reflect.KClass
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.tinylog.kotlin.Logger

class DiscoveringViaStatusStateWorker(private val processLauncher: ProcessLauncher) : ToolProcessStateWorker<ToolProcessState.DiscoveringViaStatus> {

  override val state: KClass<ToolProcessState.DiscoveringViaStatus> = ToolProcessState.DiscoveringViaStatus::class

  override suspend fun handle(state: ToolProcessState.DiscoveringViaStatus): ToolProcessEvent {
    return try {

      Logger.debug("Discovered process (built-in server) ${state.pid}, attempting to attach")
      // The wrapped pid is unwrapped for the launcher, and the original Pid object is passed on
      // unchanged in the Attach event.
      val fleetProcess = processLauncher.attach(state.pid.value)
      if (fleetProcess == null) {
        Logger.debug("No process associated with pid ${state.pid} found")
        return ToolProcessEvent.Failure(IllegalStateException("No process associated with pid ${state.pid} found"))
      }

      ToolProcessEvent.Attach(fleetProcess, state.pid, state.channelId, null)
    } catch (e: Exception) {
      // catch (Exception) also traps CancellationException; ensureActive rethrows when the
      // coroutine itself was cancelled instead of turning it into a Failure.
      currentCoroutineContext().ensureActive()
      Logger.warn(e, "Attaching to discovered process ${state.pid} wasn't successful")
      ToolProcessEvent.Failure(e)
    }
  }
}
