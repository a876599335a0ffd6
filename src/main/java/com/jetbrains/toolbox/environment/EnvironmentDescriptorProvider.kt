/*
 * Defines where the live environment descriptor comes from, plus shortcuts for its tool permission
 * flags.
 */
package com.jetbrains.toolbox.environment

import com.jetbrains.toolbox.environment.model.EnvironmentDescriptor
import kotlinx.coroutines.flow.StateFlow

interface EnvironmentDescriptorProvider {
    val descriptor: StateFlow<EnvironmentDescriptor>
}

// Utility functions that map into environment descriptors for readability

fun EnvironmentDescriptorProvider.isToolInstallationAllowed() =
    descriptor.value.tools.allowInstallation

/**
 * Each shortcut reads descriptor.value at call time, so repeated calls can give different results
 * if the flow has changed.
 */
fun EnvironmentDescriptorProvider.isToolUpdateAllowed() =
    descriptor.value.tools.allowUpdate

fun EnvironmentDescriptorProvider.isToolUninstallationAllowed() =
    descriptor.value.tools.allowUninstallation
