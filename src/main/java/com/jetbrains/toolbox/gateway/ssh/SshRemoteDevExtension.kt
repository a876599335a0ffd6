/*
 * Builds the SSH remote provider when the plugin is loaded.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.api.core.PluginSettingsStore
import com.jetbrains.toolbox.api.core.ServiceLocator
import com.jetbrains.toolbox.api.remoteDev.RemoteDevExtension
import com.jetbrains.toolbox.api.remoteDev.RemoteProvider
import kotlinx.coroutines.CoroutineScope

/**
 * The built-in SSH plugin's entry.
 */
class SshRemoteDevExtension : RemoteDevExtension {
    /**
     * Each call makes a new provider from the locator's coroutine scope and settings store, and
     * passes the locator itself on for any further services.
     */
    override fun createRemoteProviderPluginInstance(serviceLocator: ServiceLocator): RemoteProvider =
        SshRemoteProvider(
            serviceLocator.getService(CoroutineScope::class.java),
            serviceLocator.getService(PluginSettingsStore::class.java),
            serviceLocator,
        )
}
