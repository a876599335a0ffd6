/*
 * Plugs the spaceport provider into remote development, building a new SpaceportProvider from the
 * given service locator on each call.
 */
package com.jetbrains.toolbox.gateway.spaceport

import com.jetbrains.toolbox.api.core.ServiceLocator
import com.jetbrains.toolbox.api.remoteDev.RemoteDevExtension
import com.jetbrains.toolbox.api.remoteDev.RemoteProvider

/**
 * The built-in `spaceport` plugin's entry.
 */
class SpaceportRemoteDevExtension : RemoteDevExtension {
    override fun createRemoteProviderPluginInstance(serviceLocator: ServiceLocator): RemoteProvider =
        SpaceportProvider(serviceLocator)
}
