package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.tools.model.ProjectId

/**
 * An object that can collect logs for a given project.
 */
interface ProjectLogCollector {
  /**
   * Attempts to collect logs for a project with the given [projectId].
   */
  fun collectLogs(projectId: ProjectId)
}
