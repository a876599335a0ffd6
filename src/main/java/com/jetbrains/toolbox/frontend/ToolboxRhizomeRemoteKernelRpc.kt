/*
 * Adapts a flow-based RPC subscription into a RemoteKernel.Subscription by splitting the single
 * incoming stream by item type. Snapshot entities come first, then a vector clock that ends the
 * snapshot, then transactions. subscribe suspends until the clock arrives.
 */
package com.jetbrains.toolbox.frontend

import fleet.kernel.DurableSnapshot
import fleet.kernel.rebase.RemoteKernel
import fleet.kernel.rebase.Transaction
import fleet.rpc.core.toRpc
import fleet.util.UID
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.rpc.annotations.Rpc

@Rpc
interface ToolboxRhizomeRemoteKernelRpc {
    fun getRhizomeSubscription(uid: UID): Flow<RhizomeRemoteKernelSubscriptionCombinedEntity>

    suspend fun transact(transaction: Transaction)
}

suspend fun ToolboxRhizomeRemoteKernelRpc.subscribe(scope: CoroutineScope, author: UID): RemoteKernel.Subscription {
  val rawFlow = getRhizomeSubscription(author)
  // Unlimited, because snapshot entities pile up before anyone can consume them: the flows are
  // returned only after the clock arrives.
  val snapshotChannel = Channel<DurableSnapshot.DurableEntity>(capacity = Channel.UNLIMITED)
  // Rendezvous, so the collector suspends on each transaction until the consumer takes it.
  val transactionChannel = Channel<RemoteKernel.Broadcast>(capacity = Channel.RENDEZVOUS)
  // Parented on the caller's job, so cancelling the caller cancels the deferred and ends the wait
  // in await.
  val vectorClock = CompletableDeferred<Map<UID, Long>>(parent = coroutineContext.job)

  scope.launch {
    rawFlow.collect { value ->
      when (value) {
        is RhizomeRemoteKernelSubscriptionCombinedEntity.Snapshot -> snapshotChannel.send(value.entity)
        is RhizomeRemoteKernelSubscriptionCombinedEntity.VectorClock -> {
          vectorClock.complete(value.clock)
          // Closing ends the snapshot flow once its buffered entities are consumed.
          snapshotChannel.close()
        }

        is RhizomeRemoteKernelSubscriptionCombinedEntity.Transaction -> transactionChannel.send(value.tx)
      }
    }
  }

  return RemoteKernel.Subscription(
    snapshot = snapshotChannel.consumeAsFlow().toRpc(),
    vectorClock = vectorClock.await(),
    transactions = transactionChannel.consumeAsFlow().toRpc(),
  )
}
