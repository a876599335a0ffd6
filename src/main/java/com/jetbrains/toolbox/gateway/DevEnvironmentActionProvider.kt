package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.api.ui.actions.ActionDescription

/**
 * Actions that the app adds to every environment of a plugin, after the plugin's own.
 */
interface DevEnvironmentActionProvider {
    fun getActions(environment: DevEnvironment): List<ActionDescription>
}
