/*
 * Ignores the emitted value, so every boolean, true or false, requests a project scan.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.project.ProjectRefreshTrigger
import kotlinx.coroutines.flow.FlowCollector

internal class ProjectScanRequester(
  private val projectRefreshTrigger: ProjectRefreshTrigger
) : FlowCollector<Boolean> {
  override suspend fun emit(value: Boolean) {
    projectRefreshTrigger.emit(ProjectRefreshTrigger.Event.SCAN)
  }
}
