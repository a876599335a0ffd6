package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.datamodel.ServiceConfig
import com.jetbrains.toolbox.datamodel.ServiceGenerator
import com.jetbrains.toolbox.datamodel.ServiceInstance
import com.jetbrains.toolbox.datamodel.SpaceServiceGenerator
import kotlinx.coroutines.flow.StateFlow

/**
 * The services the Services tab offers and the instances connected to them.
 */
interface ServiceManager {
    val serviceGenerators: List<ServiceGenerator<ServiceInstance>>

    /** Every connected instance, of all generators. */
    val serviceInstances: StateFlow<List<ServiceInstance>>

    val space: SpaceServiceGenerator

    /** Connects an instance of the generator with id [generatorId]. */
    suspend fun connect(generatorId: String, config: ServiceConfig)
}
