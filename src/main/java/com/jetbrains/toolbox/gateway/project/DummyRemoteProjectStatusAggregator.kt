/*
 * Status aggregator that reports no project statuses: the per-environment flow and the global flow
 * each hold an empty map that never changes, whatever environment id is passed.
 */
package com.jetbrains.toolbox.gateway.project

import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.tools.ProjectStatus
import com.jetbrains.toolbox.tools.model.ProjectId

import kotlinx.coroutines.flow.StateFlow

class DummyRemoteProjectStatusAggregator : RemoteProjectStatusAggregator {
    override fun statusPerProject(devEnvironmentId: DevEnvironmentId): StateFlow<Map<ProjectId, ProjectStatus>> =
        SingleStateFlow<Map<ProjectId, ProjectStatus>>(mapOf())

    override val statusPerProject: StateFlow<Map<ProjectId, ProjectStatus>> =
        SingleStateFlow<Map<ProjectId, ProjectStatus>>(mapOf())
}
