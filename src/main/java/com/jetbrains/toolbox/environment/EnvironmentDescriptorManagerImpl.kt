/*
 * Forwards descriptor requests to the injected provider without caching or changing them.
 */
package com.jetbrains.toolbox.environment

import com.jetbrains.toolbox.environment.model.EnvironmentDescriptor

import kotlinx.coroutines.flow.StateFlow

class EnvironmentDescriptorManagerImpl(private val environmentDescriptorProvider: EnvironmentDescriptorProvider) : EnvironmentDescriptorManager {
    override suspend fun getEnvironmentDescriptor(): StateFlow<EnvironmentDescriptor> {
        return environmentDescriptorProvider.descriptor
    }

    /**
     * Reads the provider's current value once, so the block works on a snapshot and does not see
     * later updates.
     */
    override suspend fun <R> withEnvironmentDescriptor(block: EnvironmentDescriptor.() -> R): R {
        return block(environmentDescriptorProvider.descriptor.value)
    }
}
