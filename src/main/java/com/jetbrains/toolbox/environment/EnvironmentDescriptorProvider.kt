package com.jetbrains.toolbox.environment

import com.jetbrains.toolbox.environment.model.EnvironmentDescriptor

import kotlinx.coroutines.flow.StateFlow

/**
 * Being a StateFlow, a current descriptor can always be read synchronously through value.
 */
interface EnvironmentDescriptorProvider {
    val descriptor: StateFlow<EnvironmentDescriptor>
}
