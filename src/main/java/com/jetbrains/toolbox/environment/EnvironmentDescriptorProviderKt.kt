package com.jetbrains.toolbox.environment

// Utility functions that map into environment descriptors for readability

fun EnvironmentDescriptorProvider.isToolInstallationAllowed() =
    descriptor.value.tools.allowInstallation

/**
 * Each of these reads the current value once, so callers get a snapshot and not a live view.
 */
fun EnvironmentDescriptorProvider.isToolUpdateAllowed() =
    descriptor.value.tools.allowUpdate

fun EnvironmentDescriptorProvider.isToolUninstallationAllowed() =
    descriptor.value.tools.allowUninstallation
