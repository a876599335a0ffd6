/*
 * Keeps at most one launch provider per environment id in a concurrent map, so registration,
 * lookup and removal can come from different threads without extra locking.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.gateway.CustomLaunchService
import java.util.concurrent.ConcurrentHashMap

class CustomLaunchServiceImpl : CustomLaunchService {
    private val providers = ConcurrentHashMap<String, CustomLaunchService.Provider>()

    override fun getProvider(environmentId: String): CustomLaunchService.Provider? {
        return providers[environmentId]
    }

    override fun addProvider(
        environmentId: String,
        provider: CustomLaunchService.Provider,
    ) {
        // The first registration wins: adding again for an id that already has a provider is
        // silently ignored until removeProvider clears it.
        providers.putIfAbsent(environmentId, provider)
    }

    override fun removeProvider(environmentId: String) {
        providers.remove(environmentId)
    }
}
