/*
 * Holds one snapshot of the plugin list screen, built by the view model.
 */
package com.jetbrains.toolbox.viewmodel

data class PluginsListViewState(
    val isLoading: Boolean,
    val installed: List<InstalledPluginViewState>,
    val available: List<AvailablePluginViewState>,
    val updatesReadyToApply: Boolean,
)
