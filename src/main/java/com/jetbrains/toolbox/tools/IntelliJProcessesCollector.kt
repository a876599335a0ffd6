/*
 * Mirrors the Fleet launcher for IntelliJ: it starts a coroutine in which intelliJStatusBlock
 * builds one IntelliJStatusCollector over the process map and manager, then passes it every
 * non-null status map from intelliJStatusManager.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.ToolProcessManagerImpl.Companion.ToolProcessImpl
import com.jetbrains.toolbox.tools.ToolProcessManagerImpl.ToolProcessId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch

internal class IntelliJProcessesCollector(private val scope: CoroutineScope, private val manager: ToolProcessManagerImpl) {

    suspend operator fun invoke(processes: Map<ToolProcessId, ToolProcessImpl>) {
        // Merging the caller's context makes the caller's Job the parent, so cancelling the caller
        // stops this collection.
        scope.launch(
            currentCoroutineContext(),
            block = intelliJStatusBlock(
                manager,
                processes
            )
        )
    }
}

internal fun intelliJStatusBlock(manager: ToolProcessManagerImpl, processes: Map<ToolProcessId, ToolProcessImpl>): suspend CoroutineScope.() -> Unit = {
    val collector = IntelliJStatusCollector(processes, manager)
    manager.intelliJStatusManager.status.collect { statuses -> statuses?.let { collector(it) } }
}
