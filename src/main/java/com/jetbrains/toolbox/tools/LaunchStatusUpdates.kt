/*
 * Starts a single coroutine that feeds discovery status snapshots into the given processes' state
 * machines.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.ToolProcessManagerImpl.Companion.ToolProcessImpl
import com.jetbrains.toolbox.tools.ToolProcessManagerImpl.ToolProcessId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch

internal suspend fun launchStatusUpdates(
  manager: ToolProcessManagerImpl,
  scope: CoroutineScope,
  processes: Map<ToolProcessId, ToolProcessImpl>
) {
  // Passing the caller's context makes the caller's Job, not the scope's, the parent of the
  // launched coroutine.
  scope.launch(currentCoroutineContext()) { manager.collectStatusUpdates(processes) }
}
