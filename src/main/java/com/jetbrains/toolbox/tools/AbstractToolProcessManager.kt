/*
 * Builds aggregate views over a set of tool processes for a ToolProcessManager: lookups by pid or
 * channel id, a status map per channel, a status map per project, and a remote-dev status list per
 * channel. Each aggregate follows the current process list with flatMapLatest, combines the state
 * flows of those processes, and folds the latest states into one value. The two status maps are
 * shared with stateIn in the given scope. Each one switches to a constant empty map once
 * awaitClosed returns.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.coroutines.flow.DerivedStateFlow
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.common.coroutines.flow.flatMapState
import com.jetbrains.toolbox.interop.Pid
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ProjectId
import com.jetbrains.toolbox.tools.model.ToolProcess
import com.jetbrains.toolbox.tools.model.ToolProcessState
import com.jetbrains.toolbox.tools.model.ToolRemoteDevStatus
import com.jetbrains.toolbox.tools.model.channelIdOrNull
import com.jetbrains.toolbox.tools.model.pidOrNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

internal abstract class AbstractToolProcessManager(
    private val coroutineScope: CoroutineScope
) : ToolProcessManager {

    /**
     * getStatusPerChannel and getStatusPerProject each launch a coroutine that waits for this call
     * to return and then replaces their output with an empty map.
     */
    protected abstract suspend fun awaitClosed()

    /**
     * Checks the current process list and each current state once, without waiting for a match,
     * and returns the first process whose pid matches, or null.
     */
    override suspend fun findByPid(pid: Pid): ToolProcess? =
        getProcesses().value.firstOrNull { it.getState().value.pidOrNull == pid }

    override suspend fun findByChannelId(channelId: ChannelId): ToolProcess? =
        getProcesses().value.firstOrNull { it.getState().value.channelIdOrNull == channelId }

    override suspend fun getStatusPerChannel(): StateFlow<Map<ChannelId, ToolStatus>> {
        val initialStateFlow = getProcesses()
            .flatMapLatest { processes ->
                val flow: StateFlow<Map<ChannelId, ToolStatus>> = if (processes.isEmpty()) {
                    SingleStateFlow(emptyMap())
                } else {
                    val flows = processes.map { it.getState() }
                    require(flows.isNotEmpty()) { "The list of flows must contain at least one element." }
                    // states that aren't related to a channel are skipped
                    val channelStatuses: (List<ToolProcessState>) -> Map<ChannelId, ToolStatus> = { states ->
                        states.fold(emptyMap()) { acc, state ->
                            val channelId = state.channelIdOrNull
                            // A later process on the same channel overwrites an earlier one. For
                            // example, states [A on c1, B on c1] give {c1 to B's status}.
                            if (channelId == null) acc else acc + (channelId to state.toToolStatus())
                        }
                    }
                    // Both arguments apply the same fold: one to the current value of every flow,
                    // the other to each combined emission.
                    DerivedStateFlow(
                        { channelStatuses(flows.map { it.value }) },
                        combine(flows) { states -> channelStatuses(states.toList()) }
                    )
                }
                flow
            }
            .stateIn(coroutineScope, SharingStarted.Lazily, emptyMap())
        // Callers get a single StateFlow from flatMapState, while the source behind it can be
        // swapped from the live map to an empty one.
        val outerStateFlow = MutableStateFlow(initialStateFlow)
        coroutineScope.launch {
            awaitClosed()
            // After close, every collector of the returned flow sees an empty map, whatever the
            // processes report.
            outerStateFlow.value = SingleStateFlow(emptyMap())
        }
        return outerStateFlow.flatMapState { it }
    }

    override suspend fun getStatusPerProject(): StateFlow<Map<ProjectId, ProjectStatus>> {
        val initialStateFlow = getProcesses()
            .flatMapLatest { processes ->
                val flow: StateFlow<Map<ProjectId, ProjectStatus>> = if (processes.isEmpty()) {
                    SingleStateFlow(emptyMap())
                } else {
                    val flows = processes.map { it.getState() }
                    require(flows.isNotEmpty()) { "The list of flows must contain at least one element." }
                    // the same project in several processes gets the minimum status
                    val projectStatuses: (List<ToolProcessState>) -> Map<ProjectId, ProjectStatus> = { states ->
                        states.fold(emptyMap()) { acc, state ->
                            val projectIds: Collection<ProjectId> =
                                (state as? ToolProcessState.HasProjects)?.projects ?: emptyList()
                            // Computed once per state and applied to all of its projects; states
                            // that are not HasProjects add no entries.
                            val status = state.toProjectStatus()
                            projectIds.fold(acc) { map, projectId ->
                                val newStatus = map[projectId]?.let { minOf(it, status) } ?: status
                                map + (projectId to newStatus)
                            }
                        }
                    }
                    DerivedStateFlow(
                        { projectStatuses(flows.map { it.value }) },
                        combine(flows) { states -> projectStatuses(states.toList()) }
                    )
                }
                flow
            }
            .stateIn(coroutineScope, SharingStarted.Lazily, emptyMap())
        val outerStateFlow = MutableStateFlow(initialStateFlow)
        coroutineScope.launch {
            awaitClosed()
            outerStateFlow.value = SingleStateFlow(emptyMap())
        }
        return outerStateFlow.flatMapState { it }
    }

    /**
     * Returns a flow, not a StateFlow, that lists the remote-dev statuses of the processes on the
     * channel. It follows changes to that process list through flatMapLatest.
     */
    suspend fun getMonitor(channelId: ChannelId): Flow<List<ToolRemoteDevStatus>> =
        getProcessesForChannel(channelId)
            .flatMapLatest { processes ->
                val statesList = processes.map { process ->
                    process.getState()
                        .map { (it as? ToolProcessState.MaybeHasRemoteDevStatus)?.remoteDevStatus }
                }
                // With no processes on the channel, a single empty list is emitted.
                if (statesList.isEmpty()) {
                    SingleStateFlow(emptyList<ToolRemoteDevStatus>())
                } else {
                    // Processes whose state carries no remote-dev status are filtered out, so the
                    // list can be shorter than the number of processes.
                    combine(statesList) { statuses ->
                        statuses.filterNotNull()
                    }
                }
            }
}
