package com.jetbrains.toolbox.tools

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch

internal suspend fun ToolProcessManagerImpl.launchDiscovery(
    scope: CoroutineScope,
    processes: Map<ToolProcessManagerImpl.ToolProcessId, ToolProcessManagerImpl.Companion.ToolProcessImpl>,
) {
    val coroutineScope = currentCoroutineContext()
    // The caller's context, Job included, overrides the scope's, so the launched coroutine becomes
    // a child of the caller.
    scope.launch(coroutineScope, block = discoveryBlock(this@launchDiscovery))
}

/**
 * Follows the IDE connections that discovery reports, for as long as the launching coroutine runs.
 */
internal fun discoveryBlock(manager: ToolProcessManagerImpl): suspend CoroutineScope.() -> Unit = {
    manager.discoveryService.connectionsFlow.collect { manager.discoverConnections(it) }
}
