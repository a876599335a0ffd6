/*
 * Exposes project statuses keyed by project id as state flows, both across all projects and for a
 * single dev environment.
 */
package com.jetbrains.toolbox.gateway.project

import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.tools.ProjectStatus
import com.jetbrains.toolbox.tools.model.ProjectId
import kotlinx.coroutines.flow.StateFlow

interface RemoteProjectStatusAggregator {
  val statusPerProject: StateFlow<Map<ProjectId, ProjectStatus?>>
  fun statusPerProject(devEnvironmentId: DevEnvironmentId): StateFlow<Map<ProjectId, ProjectStatus?>>
}
