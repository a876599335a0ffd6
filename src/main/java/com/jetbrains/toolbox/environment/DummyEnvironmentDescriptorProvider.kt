/*
 * Supplies a fixed descriptor built from EnvironmentDescriptor's defaults.
 */
package com.jetbrains.toolbox.environment

import com.jetbrains.toolbox.environment.model.EnvironmentDescriptor

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Dummy implementation that returns a descriptor with all default values.
 */
class DummyEnvironmentDescriptorProvider: EnvironmentDescriptorProvider {
    /**
     * Nothing here writes to this flow, so readers only ever see the initial default descriptor.
     */
    private val _descriptor = MutableStateFlow(EnvironmentDescriptor())
    override val descriptor: StateFlow<EnvironmentDescriptor> = _descriptor.asStateFlow()
}
