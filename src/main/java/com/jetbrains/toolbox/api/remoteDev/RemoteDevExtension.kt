package com.jetbrains.toolbox.api.remoteDev

import com.jetbrains.toolbox.api.core.ServiceLocator

/**
 * A plugin's entry: the class that its extension.json names (or a built-in one), made with no
 * arguments; it makes the plugin's provider from the services the app hands it.
 */
interface RemoteDevExtension {
    fun createRemoteProviderPluginInstance(serviceLocator: ServiceLocator): RemoteProvider
}
