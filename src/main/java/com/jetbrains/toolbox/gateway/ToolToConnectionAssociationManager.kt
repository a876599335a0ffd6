/*
 * Tracks, per dev environment, which client connection handle serves each remote channel, and ties
 * each entry's lifetime to a coroutine scope. create hands out one association per environment and
 * drops it when that environment's scope job completes. registerConnectionForTool stores a handle
 * and launches a watcher that removes it once the handle closes.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.jbclient.clientLink.JBClientConnectionHandle
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

class ToolToConnectionAssociationManager {
    private val map = ConcurrentHashMap<DevEnvironmentId, ToolToConnectionAssociation>()

    class ToolToConnectionAssociation(private val environmentScope: CoroutineScope) {
        val innerMap = ConcurrentHashMap<RemoteChannelId, JBClientConnectionHandle>()

        fun getConnectionForTool(channelId: RemoteChannelId): JBClientConnectionHandle? = innerMap[channelId]

        fun registerConnectionForTool(channelId: RemoteChannelId, jbClientConnectionHandle: JBClientConnectionHandle) {
            innerMap[channelId] = jbClientConnectionHandle
            environmentScope.launch {
                jbClientConnectionHandle.awaitClose()
                // The two-argument remove only deletes the entry if it still maps to this handle,
                // so a newer handle registered for the same channel survives the old one closing.
                innerMap.remove(channelId, jbClientConnectionHandle)
            }
        }
    }

    fun create(devEnvironmentId: DevEnvironmentId, environmentScope: CoroutineScope): ToolToConnectionAssociation {
        var created = false
        val association = map.computeIfAbsent(devEnvironmentId) {
            created = true
            ToolToConnectionAssociation(environmentScope)
        }
        // created is set only inside the computeIfAbsent lambda, so the hook is added once per
        // association. Later calls with another scope reuse the first association and its scope.
        if (created) {
            // Drop the association once the environment's scope completes
            environmentScope.coroutineContext.job.invokeOnCompletion {
                map.remove(devEnvironmentId, association)
            }
        }
        return association
    }
}
