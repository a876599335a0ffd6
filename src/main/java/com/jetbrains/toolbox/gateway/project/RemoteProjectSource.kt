/*
 * Holds each environment's project list, seeded from the cache and exposed read-only as projects.
 * Three coroutines started in init share that one state: one drops environments that no provider
 * lists once all providers have reported, one writes each later change back to the cache, and one
 * follows each environment's agent and stores the projects it reports, replacing the cached entry
 * for that environment.
 */
package com.jetbrains.toolbox.gateway.project

import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.flatMapState
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.project.model.CachedEnvironmentDto
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import org.tinylog.kotlin.Logger

/**
 * The remote projects known per environment, kept in [cache] so that they show before the
 * environment connects again; environments that no provider lists any more are dropped.
 */
internal class RemoteProjectSource(
    devEnvironmentManager: DevEnvironmentManager,
    private val cache: RemoteProjectCache,
    coroutineScope: CoroutineScope,
) {
    /**
     * Read once at construction, so cached projects can show before any agent has answered.
     */
    private val state = MutableStateFlow(cache.load())

    val projects: StateFlow<Map<DevEnvironmentId, CachedEnvironmentDto>> = state.asStateFlow()

    /**
     * Null means not known yet: with no providers, or while any provider's list is still null,
     * nothing is pruned, because an empty list here would clear every entry.
     */
    private val environments: StateFlow<List<DevEnvironmentId>?> = devEnvironmentManager.providers.flatMapState { providers ->
        if (providers.isEmpty()) {
            SingleStateFlow(null)
        } else {
            combineStates(providers.map { it.environments }) { lists ->
                // Until every provider has listed its environments, nothing is pruned.
                if (lists.any { it == null }) null else lists.filterNotNull().flatten().map { it.id }
            }
        }
    }

    init {
        coroutineScope.launch {
            environments.collect { ids ->
                if (ids != null) state.update { it.filterKeys { id -> id in ids } }
            }
        }
        coroutineScope.launch {
            // drop(1) skips the value just loaded from the cache, so only later changes are saved.
            state.drop(1).collect { cache.save(it) }
        }
        // While an environment's agent is connected, its projects replace the cached ones.
        coroutineScope.launch {
            devEnvironmentManager.providers.flatMapLatest { providers ->
                combine(providers.map { it.environments }) { lists -> lists.flatMap { it.orEmpty() } }
            }.collectLatest { environments ->
                supervisorScope {
                    // Each environment gets its own follower; supervisorScope keeps one follower's
                    // failure from cancelling the rest, and collectLatest restarts them all
                    // whenever the providers or their environment lists change.
                    environments.forEach { environment -> launch { followProjects(environment) } }
                }
            }
        }
    }

    private suspend fun followProjects(environment: DevEnvironment) {
        environment.rawInterfaces.filterNotNull().collectLatest { interfaces ->
            try {
                interfaces.projectManipulationService.getProjects().collect { projects ->
                    val dto = projects.copy(providerId = environment.id.providerId.id, environmentId = environment.id.environmentId)
                    state.update { it + (environment.id to dto) }
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancellation from collectLatest still stops this follower
                // rather than being logged as an unavailable project list.
                throw e
            } catch (e: Exception) {
                Logger.warn(e) { "The projects of ${environment.id} are not available" }
            }
        }
    }
}
