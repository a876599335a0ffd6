/*
 * Drives one tool process's state machine: for each state, workers pick a next event that is fed
 * back into the machine, and an Attach event first registers the process under its pid. Reaching
 * Terminated cancels the given scope, and collectLatest drops work on a state once a newer one
 * arrives.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.StateMachine
import com.jetbrains.toolbox.tools.model.ToolProcessEvent
import com.jetbrains.toolbox.tools.model.ToolProcessState
import com.jetbrains.toolbox.tools.model.pidOrNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import org.tinylog.kotlin.Logger

internal suspend fun ToolProcessManagerImpl.observeProcessState(
    launchScope: CoroutineScope,
    toolProcess: ToolProcessManagerImpl.Companion.ToolProcessImpl,
    scope: CoroutineScope,
    stateMachine: StateMachine<ToolProcessState, ToolProcessEvent, ToolProcessEvent.Queueable, ToolProcessEvent.Multiqueueable>,
) {
    stateMachine.state.collectLatest { state ->
        Logger.debug("${toolProcess.getState().value.pidOrNull}: ${state::class.simpleName}")

        if (state == ToolProcessState.Terminated) {
            // PoisonPill
            scope.cancel()
        }
        val nextEvent = toolProcessStateWorkers.work(state)
        yield()
        if (nextEvent != null) {
            // if we are asked to stop, we must give up on throwing new events...
            launchScope.ensureActive()

            if (nextEvent is ToolProcessEvent.Attach) {
                val id = ToolProcessManagerImpl.ToolProcessId(nextEvent.pid)
                // getAndUpdate hands back the old map, so an existing entry for this pid is kept
                // and the check below tells whether this call added it.
                val previous = _processes.getAndUpdate { map ->
                    return@getAndUpdate if (id in map) {
                        // it exists, all good
                        map
                    } else {
                        (map + (id to toolProcess))
                    }
                }
                if (id !in previous) {
                    // Only the call that added the pid launches the creation block, so it runs
                    // once per pid.
                    coroutineScope.launch(
                        block = processCreatedBlock(nextEvent, stateMachine, this@observeProcessState, id)
                    )
                }
            }
            try {
                // Errors are logged, not rethrown, so later states are still observed.
                stateMachine.process(nextEvent)
            } catch (t: Throwable) {
                Logger.error(t, "Cannot process $nextEvent")
            }
        }
    }
}
