/*
 * Starts one coroutine per process, each collecting that process's state-machine transitions.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.ToolProcessManagerImpl.Companion.ToolProcessImpl
import com.jetbrains.toolbox.tools.ToolProcessManagerImpl.ToolProcessId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch

internal suspend fun launchProcessCollectors(
  scope: CoroutineScope,
  processes: Map<ToolProcessId, ToolProcessImpl>
) {
  for ((_, proc) in processes) {
    // The caller's context replaces the scope's, so the caller's Job, not the scope's, becomes
    // each child's parent.
    scope.launch(currentCoroutineContext()) { proc.collectProcessTransitions() }
  }
}
