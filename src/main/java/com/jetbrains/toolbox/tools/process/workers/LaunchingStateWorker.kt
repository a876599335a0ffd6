/*
 * Starts a new process for a channel that holds an installed tool and turns a Launching state into
 * an Attach event. The channel is read from the tool manager's model. Per-launch overrides in the
 * state are combined with the channel's defaults to build the run mode, arguments and tool
 * parameters handed to the process launcher. The Attach event carries the new process's own pid
 * and the state's channel id. A failed lookup, a null launch result or an exception becomes a
 * Failure event.
 */
package com.jetbrains.toolbox.tools.process.workers

import com.jetbrains.toolbox.interop.Pid
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.ToolProcessStateWorker
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ProcessParameters
import com.jetbrains.toolbox.tools.launcher.ToolParameters
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolProcessEvent
import com.jetbrains.toolbox.tools.model.ToolProcessState
import com.jetbrains.toolbox.tools.launchArguments
import kotlin.reflect.KClass
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.tinylog.kotlin.Logger

class LaunchingStateWorker(
  private val toolManager: ToolManager,
  private val processLauncher: ProcessLauncher
) : ToolProcessStateWorker<ToolProcessState.Launching> {

  override val state: KClass<ToolProcessState.Launching> = ToolProcessState.Launching::class

  override suspend fun handle(state: ToolProcessState.Launching): ToolProcessEvent {
    val channelId = state.channelId
    Logger.debug("Firing a process for $channelId")

    // as? gives null both for an unknown channel and for a channel state of another kind, and both
    // lead to this Failure.
    val channelState = toolManager.model.value[channelId] as? ChannelState.HoldsInstalledTool ?: run {
      Logger.warn("Channel $channelId not found")
      return ToolProcessEvent.Failure(IllegalStateException("Channel $channelId not found"))
    }

    // The channel state may hold a tool that is not an InstalledTool, which cannot be launched.
    val tool = channelState.tool as? InstalledTool ?: run {
      Logger.warn("Channel $channelId is in invalid state")
      return ToolProcessEvent.Failure(IllegalStateException("Channel $channelId is in invalid state"))
    }

    // An explicit run mode in the state wins; only without one does the channel's
    // runAsAdministrator flag decide.
    val runAs = state.runAs ?: run {
      if (channelState.channel.runAsAdministrator) {
        RunAsMode.RunAsAdministrator
      } else {
        RunAsMode.RunAsUser
      }
    }

    // State arguments replace the channel's arguments rather than adding to them, and then the
    // project path is appended if present. Example: state arguments null, channel arguments [a],
    // project path /p gives [a, /p]; a null project path adds nothing.
    val launchArguments =
      (state.launchArguments ?: channelState.launchArguments) + listOfNotNull(state.projectPath)
    val env =
      state.toolParametersOverride ?: ToolParameters.of(tool, channelState.channel)
    val processParameters =
      ProcessParameters(launchArguments, asAdmin = runAs)

    return try {
      // Turning a null launch into an exception sends it through the same catch, so it is logged
      // and reported like any other launch failure.
      val toolProcess =
        processLauncher.launch(env, processParameters)
          ?: throw IllegalStateException("no process was fired")

      ToolProcessEvent.Attach(toolProcess, Pid(toolProcess.pid()), channelId, null)
    } catch (e: Exception) {
      // catch (Exception) also catches CancellationException; this rethrows when the coroutine is
      // cancelled instead of reporting a Failure.
      currentCoroutineContext().ensureActive()
      Logger.warn(e, "Failed to launch process for $channelId")
      ToolProcessEvent.Failure(e)
    }
  }
}
