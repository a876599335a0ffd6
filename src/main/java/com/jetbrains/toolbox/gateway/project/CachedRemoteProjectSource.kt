/*
 * Keeps a per-environment cache of project stubs reported through onProjectListUpdated and
 * publishes them as detected remote projects. The known environment ids come from every provider
 * of the manager. A coroutine started at construction removes cached entries whose environment id
 * is no longer known. state rebuilds the whole project list whenever either the ids or the cache
 * change.
 */
package com.jetbrains.toolbox.gateway.project

import com.jetbrains.toolbox.api.remoteDev.environments.CachedProjectStub
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.flatMapState
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.project.DetectedProject
import com.jetbrains.toolbox.project.IconSet
import com.jetbrains.toolbox.project.ProjectDetector
import com.jetbrains.toolbox.project.RemoteEnvironmentProjectSource
import com.jetbrains.toolbox.project.RemoteProject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.datetime.Instant

class CachedRemoteProjectSource(devEnvironmentManager: DevEnvironmentManager, coroutineScope: CoroutineScope) :
    RemoteProjectListUpdateListener, ProjectDetector {
    /**
     * Flattens environment ids across all providers and re-subscribes whenever the provider list
     * itself changes; null environment lists are skipped by filterNotNull.
     */
    private val environments: StateFlow<List<DevEnvironmentId>> = devEnvironmentManager.providers.flatMapState { providers ->
        if (providers.isEmpty()) {
            // With no providers there are no flows to combine, so a constant empty id list is used
            // instead.
            SingleStateFlow(emptyList<DevEnvironmentId>())
        } else {
            combineStates(providers.map { it.environments }) { environmentLists ->
                environmentLists.filterNotNull().flatten().map { it.id }
            }
        }
    }

    /**
     * Cache contents are changed only through update, which applies each edit atomically even when
     * the collector and the listener run concurrently.
     */
    internal val internalStubState = MutableStateFlow<Map<DevEnvironmentId, List<CachedProjectStub>>>(emptyMap())

    val stubState: StateFlow<Map<DevEnvironmentId, List<CachedProjectStub>>> = internalStubState.asStateFlow()

    init {
        // Drop cached stubs of environments that are no longer known
        coroutineScope.launch {
            // Example: ids [a, b] and a cache keyed {a, c} leave only {a}. This collector lives as
            // long as coroutineScope.
            environments.collect { environmentIds ->
                internalStubState.update { it.filterKeys { it in environmentIds } }
            }
        }
    }

    override val state = combineStates(environments, stubState) { envs, stubs ->
        stubs
            .flatMap { (devEnvironmentId, projects) ->
                projects.map {
                    // A missing name or location falls back to the path, the timestamp is fixed at
                    // DISTANT_PAST, and both icons are null.
                    DetectedProject(
                        RemoteProject(
                            devEnvironmentId.toProjectEnvironmentId(),
                            it.path,
                            it.name ?: it.path,
                            IconSet(null, null),
                            Instant.DISTANT_PAST,
                            it.deleted,
                            it.location ?: it.path,
                            listOf(it.path),
                            RemoteProject.Source.CachedStub,
                            it.ideHint
                        ),
                        setOf(RemoteEnvironmentProjectSource.External)
                    )
                }
            }
    }

    /**
     * Replaces the stored list for this environment rather than merging into it; an empty list
     * keeps the key with no projects.
     */
    override fun onProjectListUpdated(environmentId: DevEnvironmentId, projects: List<CachedProjectStub>) {
        internalStubState.update {
            it + (environmentId to projects)
        }
    }
}
