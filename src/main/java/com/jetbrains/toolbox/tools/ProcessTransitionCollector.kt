/*
 * Logs every state-machine transition of a process at trace level, tagged with the process's pid;
 * the collector only logs and never changes state.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.TransitionEvent
import com.jetbrains.toolbox.tools.ToolProcessManagerImpl.Companion.ToolProcessImpl
import com.jetbrains.toolbox.tools.model.ToolProcessEvent
import com.jetbrains.toolbox.tools.model.ToolProcessState
import com.jetbrains.toolbox.tools.model.pidOrNull
import kotlinx.coroutines.flow.FlowCollector
import org.tinylog.kotlin.Logger

private class ProcessTransitionCollector(private val proc: ToolProcessImpl) :
  FlowCollector<TransitionEvent<ToolProcessState, ToolProcessEvent>> {
  override suspend fun emit(value: TransitionEvent<ToolProcessState, ToolProcessEvent>) {
    // The pid is read from the state current at logging time, which may differ from the state
    // inside the logged event.
    val state = proc.getState()
    Logger.trace("Process(${state.value.pidOrNull}): $value")
  }
}

internal suspend fun ToolProcessImpl.collectProcessTransitions() {
  // Suspends until the events flow completes or the coroutine is cancelled.
  stateMachine.events.collect(ProcessTransitionCollector(this))
}
