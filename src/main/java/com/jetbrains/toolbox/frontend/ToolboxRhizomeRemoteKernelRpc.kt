package com.jetbrains.toolbox.frontend

import fleet.kernel.rebase.Transaction
import fleet.util.UID
import kotlinx.coroutines.flow.Flow
import kotlinx.rpc.annotations.Rpc

/**
 * Subscribes to remote kernel data by UID and submits transactions.
 */
@Rpc
interface ToolboxRhizomeRemoteKernelRpc {
    fun getRhizomeSubscription(uid: UID): Flow<RhizomeRemoteKernelSubscriptionCombinedEntity>

    suspend fun transact(transaction: Transaction)
}
