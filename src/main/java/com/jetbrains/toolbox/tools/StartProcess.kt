/*
 * Gives the tool process state machine an entry point that passes a first event to its process
 * function.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.StateMachine
import com.jetbrains.toolbox.tools.model.ToolProcessEvent
import com.jetbrains.toolbox.tools.model.ToolProcessState

internal suspend fun StateMachine<ToolProcessState, ToolProcessEvent, ToolProcessEvent.Queueable, ToolProcessEvent.Multiqueueable>.startProcess(initial: ToolProcessEvent) {
    process(initial)
}
