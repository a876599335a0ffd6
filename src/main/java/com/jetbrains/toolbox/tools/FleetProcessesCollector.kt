/*
 * Launches a long-running collection that feeds Fleet status updates to tracked processes:
 * fleetStatusBlock wraps the process map in one FleetStatusCollector and passes it every non-null
 * map the fleetStatusManager flow emits.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.ToolProcessManagerImpl.Companion.ToolProcessImpl
import com.jetbrains.toolbox.tools.ToolProcessManagerImpl.ToolProcessId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch

internal class FleetProcessesCollector(private val scope: CoroutineScope, private val manager: ToolProcessManagerImpl) {

    suspend operator fun invoke(processes: Map<ToolProcessId, ToolProcessImpl>) {
        // The caller's Job overrides the scope's, so the collection is cancelled with the calling
        // coroutine.
        scope.launch(currentCoroutineContext(), block = fleetStatusBlock(manager, processes))
    }
}

internal fun fleetStatusBlock(manager: ToolProcessManagerImpl, processes: Map<ToolProcessId, ToolProcessImpl>): suspend CoroutineScope.() -> Unit = {
    val collector = FleetStatusCollector(processes)
    manager.fleetStatusManager.status.collect { statuses -> statuses?.let { collector(it) } }
}
