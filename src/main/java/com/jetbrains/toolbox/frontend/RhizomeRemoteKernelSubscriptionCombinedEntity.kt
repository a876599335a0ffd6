/*
 * Models one serializable value that holds exactly one of three payloads: a durable snapshot
 * entity, a vector clock of per-UID Long counters, or a remote kernel broadcast.
 */
package com.jetbrains.toolbox.frontend

import fleet.kernel.DurableSnapshot
import fleet.kernel.rebase.RemoteKernel
import fleet.util.UID
import kotlinx.serialization.Serializable

/**
 * Because the interface is sealed, a when over its three cases is exhaustive, and
 * kotlinx.serialization encodes which subclass each value is.
 */
@Serializable
sealed interface RhizomeRemoteKernelSubscriptionCombinedEntity {
  @Serializable
  data class Snapshot(val entity: DurableSnapshot.DurableEntity) : RhizomeRemoteKernelSubscriptionCombinedEntity
  @Serializable
  data class VectorClock(val clock: Map<UID, Long>) : RhizomeRemoteKernelSubscriptionCombinedEntity
  @Serializable
  data class Transaction(val tx: RemoteKernel.Broadcast) : RhizomeRemoteKernelSubscriptionCombinedEntity
}
