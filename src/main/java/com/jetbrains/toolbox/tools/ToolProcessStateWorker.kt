/*
 * Contract for a worker bound to one state class that may return the next process event.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ToolProcessEvent
import com.jetbrains.toolbox.tools.model.ToolProcessState
import kotlin.reflect.KClass

interface ToolProcessStateWorker<PS : ToolProcessState> {
    val state: KClass<PS>
    suspend fun handle(processState: PS): ToolProcessEvent?

}
