/*
 * Exposes the local transactor as a remote kernel over RPC. It merges one subscription's parts
 * into a single flow of tagged entries, so a follower can rebuild the DB and then keep up, and it
 * passes the follower's transactions back in.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.frontend.RhizomeRemoteKernelSubscriptionCombinedEntity
import com.jetbrains.toolbox.frontend.ToolboxRhizomeRemoteKernelRpc
import fleet.kernel.rebase.Transaction
import fleet.kernel.rebase.asRemoteKernel
import fleet.kernel.transactor
import fleet.util.UID
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map

/** The leader's side of [ToolboxRhizomeRemoteKernelRpc.subscribe]: the snapshot, the clock, then each transaction. */
internal class RhizomeRemoteKernelRpc(rhizomeContext: CoroutineContext) : ToolboxRhizomeRemoteKernelRpc {
  /**
   * One remote kernel per service instance, over the DB context it is given.
   */
  private val remoteKernel = rhizomeContext.transactor.asRemoteKernel()

  /**
   * The flow is cold: subscribe runs only when a client collects it, once per collection, under
   * the given uid. The follower relies on this order: every snapshot entry first, then one clock,
   * then the transactions as they come.
   */
  override fun getRhizomeSubscription(uid: UID): Flow<RhizomeRemoteKernelSubscriptionCombinedEntity> = flow {
    val subscription = remoteKernel.subscribe(uid)
    emitAll(subscription.snapshot.map { RhizomeRemoteKernelSubscriptionCombinedEntity.Snapshot(it) })
    emit(RhizomeRemoteKernelSubscriptionCombinedEntity.VectorClock(subscription.vectorClock))
    emitAll(subscription.transactions.map { RhizomeRemoteKernelSubscriptionCombinedEntity.Transaction(it) })
  }

  override suspend fun transact(transaction: Transaction) = remoteKernel.transact(transaction)
}
