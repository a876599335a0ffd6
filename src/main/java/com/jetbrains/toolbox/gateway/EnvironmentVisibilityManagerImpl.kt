/*
 * Tracks three visibility signals per environment and pushes their combined result to the
 * environment found through the DevEnvironmentManager. Callers register UI visibility or backend
 * connections and get AutoCloseable handles kept in per-id sets, while the opened environment is a
 * single id. Each registration, close or change of the opened environment recomputes the affected
 * environment's flags under a lock.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.gateway.utils.DevEnvironmentManagerExtensions.findEnvironment
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.getAndUpdate
import org.tinylog.kotlin.Logger
import java.util.concurrent.ConcurrentHashMap

class EnvironmentVisibilityManagerImpl(private val devEnvironmentManager: DevEnvironmentManager) :
    EnvironmentVisibilityManager {
    private val currentlyOpenedEnvironment = MutableStateFlow<DevEnvironmentId?>(null)
    private val statusMap =
        ConcurrentHashMap<DevEnvironmentId, MutableSet<AutoCloseable>>()
    private val clientMap =
        ConcurrentHashMap<DevEnvironmentId, MutableSet<AutoCloseable>>()

    override fun notifyVisibleStatus(devEnvironmentId: DevEnvironmentId): AutoCloseable {
        // Sets are created once per id and never removed, so an empty set means the signal is off.
        val set = statusMap.getOrPut(devEnvironmentId) { ConcurrentHashMap.newKeySet() }
        return createVisibilityLifetime(devEnvironmentId, set)
    }

    override fun notifyEnvironmentOpened(id: DevEnvironmentId?) {
        // Both the previous and the new id are refreshed, so the old one loses its opened flag;
        // passing null only clears it.
        val oldId = currentlyOpenedEnvironment.getAndUpdate { id }
        oldId?.let { refreshEnvironmentVisibility(it) }
        id?.let { refreshEnvironmentVisibility(it) }
    }

    override fun notifyBackendConnection(id: DevEnvironmentId): AutoCloseable {
        val set = clientMap.getOrPut(id) { ConcurrentHashMap.newKeySet() }
        return createVisibilityLifetime(id, set)
    }

    private fun createVisibilityLifetime(
        id: DevEnvironmentId,
        set: MutableSet<AutoCloseable>
    ): AutoCloseable {
        // Closing the lifetime drops it from its set and recomputes the environment's visibility
        val lifetime = object : AutoCloseable {
            override fun close() {
                set.remove(this)
                refreshEnvironmentVisibility(id)
            }
        }
        // Adding before the refresh makes the new handle count in the recomputed state.
        set.add(lifetime)
        refreshEnvironmentVisibility(id)
        return lifetime
    }

    internal fun refreshEnvironmentVisibility(id: DevEnvironmentId) {
        // The lock keeps reads of the three signals and the setVisibility call from interleaving
        // between concurrent refreshes.
        synchronized(this) {
            val visibleInUi = statusMap[id]?.isNotEmpty() == true
            val isOpenedInIde = (currentlyOpenedEnvironment.value == id)
            val hasActiveClientConnections = clientMap[id]?.isNotEmpty() == true
            val environment = devEnvironmentManager.findEnvironment(id)
            if (environment != null) {
                environment.setVisibility(visibleInUi, isOpenedInIde, hasActiveClientConnections)
            } else {
                Logger.warn("Couldn't set the visibility for environment: $id because it doesn't exist")
            }
        }
    }
}
