/*
 * Merges the per-project statuses from this machine's tool process manager with those from each
 * active environment's own process manager. The result is one state flow keyed by environment and
 * started eagerly in the given scope. The merged view folds all environments' maps into one, while
 * the per-environment view picks a single entry.
 */
package com.jetbrains.toolbox.gateway.project

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.utils.DevEnvironmentManagerExtensions.activeEnvironments
import com.jetbrains.toolbox.tools.ProjectStatus
import com.jetbrains.toolbox.tools.ToolProcessManager
import com.jetbrains.toolbox.tools.model.ProjectId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * The status of every project: those of this machine from [toolProcessManager], and those of each
 * connected environment from its own process manager (whose project ids name the environment).
 */
@OptIn(ExperimentalCoroutinesApi::class)
class RemoteProjectStatusAggregatorImpl(
    devEnvironmentManager: DevEnvironmentManager,
    toolProcessManager: ToolProcessManager,
    coroutineScope: CoroutineScope,
) : RemoteProjectStatusAggregator {

    /**
     * Local statuses sit under DevEnvironmentId.Local and remote pairs are added after, so a
     * remote entry with that same id would replace them. combine emits only once both the local
     * flow and the remote list have emitted.
     */
    private val perEnvironment: StateFlow<Map<DevEnvironmentId, Map<ProjectId, ProjectStatus?>>> =
        combine(
            flow { emitAll(toolProcessManager.getStatusPerProject()) },
            devEnvironmentManager.activeEnvironments.flatMapLatest { environments ->
                if (environments.isEmpty()) {
                    // combine over no flows would emit nothing and so hold back the local statuses
                    // as well.
                    flowOf(emptyList())
                } else {
                    combine(environments.map { environment ->
                        flow { emitAll(environment.toolProcessManager.getStatusPerProject()) }.map { environment.id to it.orEmpty() }
                    }) { it.toList() }
                }
            }
        ) { local, remote ->
            mapOf<DevEnvironmentId, Map<ProjectId, ProjectStatus?>>(DevEnvironmentId.Local to local.orEmpty()) + remote
        }.stateIn(coroutineScope, SharingStarted.Eagerly, emptyMap())

    override val statusPerProject: StateFlow<Map<ProjectId, ProjectStatus?>> =
        perEnvironment.mapState { all -> all.values.fold(emptyMap()) { statuses, map -> statuses + map } }

    override fun statusPerProject(devEnvironmentId: DevEnvironmentId): StateFlow<Map<ProjectId, ProjectStatus?>> =
        perEnvironment.mapState { it[devEnvironmentId].orEmpty() }
}
