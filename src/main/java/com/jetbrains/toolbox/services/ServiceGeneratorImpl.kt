/*
 * Base for service generators: it fixes the generator's id and holds its latest Service
 * description in a state flow. An update replaces that description only when the ids match.
 */
package com.jetbrains.toolbox.services

import com.jetbrains.toolbox.datamodel.ServiceGenerator
import com.jetbrains.toolbox.datamodel.ServiceInstance
import com.jetbrains.toolbox.feed.Service

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

abstract class ServiceGeneratorImpl<out I : ServiceInstance>(
    final override val id: String,
    private val allowsMultipleInstances: Boolean,
) : ServiceGenerator<I> {
    private val _info = MutableStateFlow(Service(id = id))
    override val info: StateFlow<Service> = _info.asStateFlow()

    override val fusId: String = id

    /**
     * Returns whether the ids matched; on a mismatch the service is dropped and the current info
     * is kept.
     */
    override fun update(service: Service): Boolean {
        val areEqual = this.id == service.id
        if (areEqual) {
            _info.value = service
        }
        return areEqual
    }

    /**
     * Reflects the latest accepted Service, not the generator's own fields.
     */
    override fun toString(): String {
        return _info.value.toString()
    }
}
