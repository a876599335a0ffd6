/*
 * Looks up gateway services in Koin's root scope each time a getter is called, so nothing is
 * cached here. Only the availability check tolerates a missing registration.
 */
package com.jetbrains.toolbox.devcontainers.gateway

import com.jetbrains.toolbox.gateway.ToolToConnectionAssociationManager
import com.jetbrains.toolbox.gateway.ToolboxAgentDistributionProvider
import com.jetbrains.toolbox.gateway.impl.ClientConnectionTracker
import com.jetbrains.toolbox.jbclient.clientLink.JBClientConnectionHandleManager
import org.koin.core.component.KoinComponent

class GatewayServices : KoinComponent {
    fun isGatewayIntegrationAvailable(): Boolean {
        // getOrNull returns null when no provider is registered, so this check never throws.
        return getKoin().scopeRegistry.rootScope.getOrNull<ToolboxAgentDistributionProvider>() != null
    }

    fun getClientHandleManager(): JBClientConnectionHandleManager {
        // Koin's get throws when the type is not registered, so callers should first check
        // isGatewayIntegrationAvailable.
        return getKoin().scopeRegistry.rootScope.get<JBClientConnectionHandleManager>()
    }

    fun getToolToConnectionAssociationManager(): ToolToConnectionAssociationManager {
        return getKoin().scopeRegistry.rootScope.get<ToolToConnectionAssociationManager>()
    }

    fun getClientConnectionTracker(): ClientConnectionTracker {
        return getKoin().scopeRegistry.rootScope.get<ClientConnectionTracker>()
    }
}
