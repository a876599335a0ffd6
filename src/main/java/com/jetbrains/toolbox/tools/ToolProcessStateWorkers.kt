/*
 * Routes each tool process state to the one worker registered for its class and returns that
 * worker's next event, rejecting two workers for the same state at construction.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ToolProcessEvent
import com.jetbrains.toolbox.tools.model.ToolProcessState
import kotlin.reflect.KClass

class ToolProcessStateWorkers(
    processWorkers: List<ToolProcessStateWorker<out ToolProcessState>>,
) {
    private val _processStateWorkers: Map<KClass<ToolProcessState>, ToolProcessStateWorker<ToolProcessState>>

    init {
        _processStateWorkers = processWorkers.associateBy { it.state } as Map<KClass<ToolProcessState>, ToolProcessStateWorker<ToolProcessState>>

        for (worker in processWorkers) {
            // associateBy keeps the last worker per state, so an earlier one is absent from the
            // values: with A then B for state S, A fails here and the error names B.
            if (_processStateWorkers.values.contains(worker)) continue

            error(
                buildString {
                    append("Single state worker is allowed for a state ")
                    append(worker.state)
                    append(": ")
                    append(worker::class.simpleName)
                    append(" conflicts with ")
                    append(_processStateWorkers[worker.state])
                }
            )
        }
    }

    suspend fun work(state: ToolProcessState): ToolProcessEvent? {
        // Lookup uses the exact runtime class, so a subclass of a registered state finds no worker
        // and the result is null.
        return _processStateWorkers[state::class]?.handle(state)
    }
}
