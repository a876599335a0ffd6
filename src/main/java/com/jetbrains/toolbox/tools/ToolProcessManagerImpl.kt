/*
 * Tracks tool processes, whether launched or discovered, each driven by its own state machine and
 * held in a map keyed by pid. launchTool, discovery and legacyDiscovery all pass through
 * createProcess, which builds a state machine, runs it in a child supervisor scope and sends it
 * the initial event. The init block starts six collectors on the process map. Each uses
 * collectLatest, so a new map snapshot cancels the previous pass and restarts it with the new map.
 * Callers read processes as StateFlows derived from the map: either all of them, or only those
 * whose current state reports a given channel.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.StateMachine
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.flatMapState
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.fleet.FleetStatusManager
import com.jetbrains.toolbox.intellij.IntelliJDiscoveryStatusManager
import com.jetbrains.toolbox.intellij.IntelliJSplitModeHelper
import com.jetbrains.toolbox.intellij.IntelliJStatusManager
import com.jetbrains.toolbox.interop.Pid
import com.jetbrains.toolbox.interop.ProcessOutputHandler
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.station.comms.services.DiscoveryService
import com.jetbrains.toolbox.station.comms.services.IdeConnection
import com.jetbrains.toolbox.tools.launcher.ToolParameters
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolProcess
import com.jetbrains.toolbox.tools.model.ToolProcessEvent
import com.jetbrains.toolbox.tools.model.ToolProcessState
import com.jetbrains.toolbox.tools.model.channelIdOrNull
import com.jetbrains.toolbox.tools.model.isRunning
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import org.tinylog.kotlin.Logger
import kotlinx.coroutines.suspendCancellableCoroutine

internal class ToolProcessManagerImpl(
  internal val toolManager: ToolManager,
  internal val discoveryService: DiscoveryService,
  internal val intelliJDiscoveryStatusManager: IntelliJDiscoveryStatusManager,
  internal val intelliJStatusManager: IntelliJStatusManager,
  internal val fleetStatusManager: FleetStatusManager,
  private val splitModeHelper: IntelliJSplitModeHelper,
  internal val toolProcessStateWorkers: ToolProcessStateWorkers,
  internal val coroutineScope: CoroutineScope
) : AbstractToolProcessManager(coroutineScope) {

  companion object {
    /**
     * Wraps one state machine. Status and state are both views of its state flow, and data-class
     * equality compares only the state machine.
     */
    data class ToolProcessImpl(
      val stateMachine: StateMachine<ToolProcessState, ToolProcessEvent, ToolProcessEvent.Queueable, ToolProcessEvent.Multiqueueable>
    ) : ToolProcess {
      override suspend fun getStatus(): StateFlow<ToolStatus> = getState().mapState { it.toToolStatus() }

      override suspend fun getState(): StateFlow<ToolProcessState> = stateMachine.state

      /**
       * Shutdown is queued only while the current state counts as running. In any other state the
       * call does nothing, whatever the value of forced.
       */
      override suspend fun shutdown(forced: Boolean) {
        if (stateMachine.state.value.isRunning) {
          stateMachine.queue(ToolProcessEvent.Request.Shutdown(forced))
        }
      }
    }
  }

  /**
   * Tool process id is the pid of the tool process.
   */
  @JvmInline
  internal value class ToolProcessId(val pid: Pid)

  /**
   * Map from process id (the pid) to process. Every collector started in init observes it, so
   * replacing the map restarts all of them.
   */
  internal val _processes = MutableStateFlow(mapOf<ToolProcessId, ToolProcessImpl>())

  init {
    coroutineScope.launch {
      // collectLatest cancels the coroutines started for the previous map before handling the new
      // one.
      _processes.collectLatest { launchProcessCollectors(this, it) }
    }

    coroutineScope.launch {
      _processes.collectLatest { processes -> launchStatusUpdates(this@ToolProcessManagerImpl, this, processes) }
    }

    /**
     * When this collector's coroutine completes, for any reason including cancellation,
     * logLegacyDiscoveryFinished logs it.
     */
    coroutineScope.launch {
      _processes.collectLatest { processes -> IntelliJProcessesCollector(this, this@ToolProcessManagerImpl)(processes) }
    }.invokeOnCompletion(::logLegacyDiscoveryFinished)

    coroutineScope.launch {
      _processes.collectLatest { processes -> launchDiscovery(this, processes) }
    }

    coroutineScope.launch { _processes.collectLatest { processes -> collectProcessesWithoutChannel(processes) } }

    coroutineScope.launch { _processes.collectLatest { processes -> FleetProcessesCollector(this, this@ToolProcessManagerImpl)(processes) } }
  }

  // Never resumes; ends only when the coroutine is cancelled
  override suspend fun awaitClosed() {
    suspendCancellableCoroutine<Unit> { }
  }

  override suspend fun getProcesses(): StateFlow<Set<ToolProcess>> {
    return _processes.mapState { it.values.toSet() }
  }

  override suspend fun getProcessesForChannel(channelId: ChannelId): StateFlow<Set<ToolProcess>> {
    // The flow is re-derived on every map change. Each process's state flow is paired with its
    // process and then combined, so the result also updates when a process's state moves it onto
    // or off the channel without the map changing.
    return _processes.flatMapState {
      val states = it.entries.map { (_, process) ->
        process.stateMachine.state.mapState { state -> process to state }
      }
      // An empty map gives a constant empty set instead of combining an empty list of flows.
      if (states.isEmpty()) {
        SingleStateFlow(emptySet())
      } else {
        states.combineStates { processStates ->
          processStates.filter { (_, state) -> state.channelIdOrNull == channelId }.map { (process, _) -> process }.toSet()
        }
      }
    }
  }

  override suspend fun launchTool(
    channelId: ChannelId,
    toolId: String,
    projectPath: String?,
    launchArguments: List<String>?,
    runAs: RunAsMode?,
    runInSplitMode: Boolean?,
    handleOut: ProcessOutputHandler?,
    handleErr: ProcessOutputHandler?,
    toolParametersOverride: ToolParameters?
  ): ToolProcess {
    val model = toolManager.model.value
    val toolVersionModel = model[channelId]
    // Split-mode arguments are produced only when the channel exists in the current tool model and
    // runInSplitMode is given. setSplitModeState is called for its launch arguments.
    val splitModeArguments = if (toolVersionModel != null && runInSplitMode != null) {
      splitModeHelper.setSplitModeState(toolVersionModel.channel, runInSplitMode).launchArguments
    } else null

    // Example: launch [a] with split [b] gives [a, b]. If only one list is non-null, that list is
    // used. If both are null, the result is null.
    val mergedArguments = launchArguments?.let { arguments -> splitModeArguments?.let { arguments + it } }
                          ?: launchArguments
                          ?: splitModeArguments

    return createProcess(
      ToolProcessEvent.Launch(
        channelId = channelId,
        projectPath = projectPath,
        runAs = runAs,
        launchArguments = mergedArguments,
        handleOut = handleOut,
        handleErr = handleErr,
        toolParametersOverride = toolParametersOverride
      )
    )
  }

  /**
   * Creates a tool process for a discovered IDE connection, or passes the connection
   * to the already known process with the same pid while it is running.
   */
  suspend fun discovery(connection: IdeConnection) {
    val procId = ToolProcessId(Pid(connection.pid))
    val event = ToolProcessEvent.Discover(connection)
    // Looks up a known process by the connection's pid.
    val existingProcess = _processes.value[procId]
    if (existingProcess == null) {
      createProcess(event)
    } else {
      // Only a RunningProcess receives the connection. For a known pid in any other state the
      // connection is dropped, and no new process is created.
      when (existingProcess.getState().value) {
        is ToolProcessState.RunningProcess -> existingProcess.stateMachine.process(event)
        else -> Unit
      }
    }
  }

  /**
   * Creates a tool process for a pid discovered through the IDE status.
   */
  internal fun legacyDiscovery(channelId: ChannelId, pid: Pid) {
    createProcess(
      ToolProcessEvent.DiscoverViaStatus(
        channelId = channelId,
        pid = pid
      )
    )
  }

  /**
   * Creates a new tool process whose state machine is started with the given [ToolProcessEvent].
   *
   * @param initial The event that triggers the creation of this tool process or contains initial discovery event for this tool process.
   */
  internal fun createProcess(
    initial: ToolProcessEvent
  ): ToolProcessImpl {
    // The SupervisorJob is a child of the manager scope's job. Cancelling the manager cancels this
    // process, while a failure here does not cancel sibling processes or the manager.
    val scope = CoroutineScope(coroutineScope.coroutineContext + SupervisorJob(coroutineScope.coroutineContext.job))
    val stateMachine = toolProcessStateMachine()
    val toolProcess = ToolProcessImpl(stateMachine)
    // The run loop and the initial event are started as separate coroutines in the process's own
    // scope.
    scope.launch { stateMachine.runToolProcess(toolProcess, scope, workers = this@ToolProcessManagerImpl) }
    scope.launch {
      stateMachine.sendInitialEvent(initial)
    }
    return toolProcess
  }

  private fun logLegacyDiscoveryFinished(cause: Throwable?) {
    // When there is no cause, a new Exception is passed so that the error log still carries a
    // throwable.
    Logger.error(cause ?: Exception(), "Legacy discovery finished")
  }
}
