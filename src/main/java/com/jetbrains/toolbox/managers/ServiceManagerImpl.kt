/*
 * The manager keeps the given generators sorted by id and feeds every service list from the feed
 * into each generator. It merges all generators' instance flows into one list that is shared
 * eagerly in the given scope. space and connect look generators up in the sorted list.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.datamodel.ServiceConfig
import com.jetbrains.toolbox.datamodel.ServiceGenerator
import com.jetbrains.toolbox.datamodel.ServiceInstance
import com.jetbrains.toolbox.datamodel.SpaceServiceGenerator
import com.jetbrains.toolbox.feed.Service
import com.jetbrains.toolbox.manager.ServiceManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class ServiceManagerImpl(
    generators: List<ServiceGenerator<ServiceInstance>>,
    coroutineScope: CoroutineScope,
    feedServices: Flow<List<Service>> = emptyFlow(),
) : ServiceManager {
    /**
     * Sorting by id also fixes the order of the merged instance list.
     */
    override val serviceGenerators: List<ServiceGenerator<ServiceInstance>> = generators.sortedBy { it.id }

    init {
        // Each generator takes its name, description and icon from the feed's service of its id.
        coroutineScope.launch { feedServices.collect { services -> services.forEach { s -> serviceGenerators.forEach { it.update(s) } } } }
    }

    /**
     * Example: generator A with [a1] and generator B with [b1, b2] give [a1, b1, b2]. With no
     * generators, combine emits nothing, so the value stays at the initial empty list.
     */
    override val serviceInstances: StateFlow<List<ServiceInstance>> =
        combine(serviceGenerators.map { it.serviceInstances }) { lists -> lists.flatMap { it } }
            .stateIn(coroutineScope, SharingStarted.Eagerly, emptyList())

    override val space: SpaceServiceGenerator
        get() = serviceGenerators.filterIsInstance<SpaceServiceGenerator>().single()

    override suspend fun connect(generatorId: String, config: ServiceConfig) {
        // An unknown id is only logged, and connect returns without doing anything.
        val generator = serviceGenerators.firstOrNull { it.id == generatorId }
            ?: return Logger.warn("No service '$generatorId' to connect")
        generator.connect(config)
    }
}
