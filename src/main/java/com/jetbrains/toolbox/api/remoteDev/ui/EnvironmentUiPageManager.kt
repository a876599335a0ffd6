package com.jetbrains.toolbox.api.remoteDev.ui

/**
 * Shows the provider's pages in the app's window.
 */
interface EnvironmentUiPageManager {
    fun showPluginEnvironmentsPage(expandedNewEnvironmentForm: Boolean)

    /**
     * False when the environment is unknown or does not settle in time.
     */
    suspend fun showEnvironmentPage(environmentId: String, waitUntilConnected: Boolean): Boolean
}
