package com.jetbrains.toolbox.environment

import com.jetbrains.toolbox.environment.model.EnvironmentDescriptor

import kotlinx.coroutines.flow.StateFlow

/**
 * Gives access to the environment descriptor, both as a live flow and as a snapshot for one-off
 * reads.
 */
interface EnvironmentDescriptorManager {
    /**
     * Get the descriptor as a state flow.
     */
    suspend fun getEnvironmentDescriptor(): StateFlow<EnvironmentDescriptor>

    /**
     * Runs a block within the environment descriptor context.
     *
     * @param block to run in the environment context
     */
    suspend fun <R> withEnvironmentDescriptor(block: EnvironmentDescriptor.() -> R): R
}
