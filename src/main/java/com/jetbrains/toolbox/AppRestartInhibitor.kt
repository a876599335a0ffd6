/*
 * Contract for deferring an app restart: owners add and remove blocks, callers observe the
 * blocking set and request flag, and requestRestart takes an action that never returns normally.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.coroutines.flow.StateFlow

interface AppRestartInhibitor {
    sealed interface BlockOwner {
        /**
         * Equality follows the wrapped owner, so enableRestart needs an equal owner to lift a
         * block.
         */
        data class ActiveConnection(private val owner: Any) : BlockOwner

        @ConsistentCopyVisibility
        data class UpdatingTool internal constructor(val owner: ChannelId) : BlockOwner
    }

    val restartRequested: StateFlow<Boolean>
    val restartBlockedBy: StateFlow<Set<BlockOwner>>
    fun preventRestart(owner: BlockOwner)
    fun enableRestart(owner: BlockOwner)
    suspend fun requestRestart(action: suspend () -> Nothing): Nothing
}
