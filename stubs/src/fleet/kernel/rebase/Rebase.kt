/*
 * Stand-in for the kernel's replication layer (no registry serves it): a leader kernel shares its durable
 * entities and every later transaction with follower kernels, and applies what the followers send it.
 */
package fleet.kernel.rebase

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import fleet.kernel.DurableSnapshot
import fleet.kernel.Transactor
import fleet.util.UID
import kotlin.reflect.KClass
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** Encodes one kind of instruction for peers. */
interface InstructionCoder

object AddCoder : InstructionCoder
object CompositeCoder : InstructionCoder
object RemoveCoder : InstructionCoder
object RetractAttributeCoder : InstructionCoder
object RetractEntityCoder : InstructionCoder
object ValidateCoder : InstructionCoder
object CreateEntityCoder : InstructionCoder

/** An instruction that stays in the kernel that made it. */
class LocalInstructionCoder(val instructionClass: KClass<*>) : InstructionCoder

class InstructionEncoder(val coders: List<InstructionCoder>)

class InstructionSet(val coders: List<InstructionCoder>) {
  fun encoder(): InstructionEncoder = InstructionEncoder(coders)
}

/** Decides whether a kernel leads (owns the truth and its storage) or follows a leader. */
abstract class TransactorMiddleware(val encoder: InstructionEncoder)

class LeaderTransactorMiddleware(encoder: InstructionEncoder) : TransactorMiddleware(encoder)

class FollowerTransactorMiddleware(encoder: InstructionEncoder) : TransactorMiddleware(encoder)

/** One shared change: [value] null retracts the attribute; a retracted entity type deletes the entity. */
@Serializable
data class SharedInstruction(val eid: EID, val attribute: String, val value: JsonElement?)

@Serializable
data class Transaction(val author: UID, val instructions: List<SharedInstruction>)

/** A kernel that peers subscribe to and send their transactions to. */
interface RemoteKernel {
  suspend fun subscribe(author: UID): Subscription

  suspend fun transact(transaction: Transaction)

  class Subscription(
    val snapshot: Flow<DurableSnapshot.DurableEntity>,
    val vectorClock: Map<UID, Long>,
    val transactions: Flow<Broadcast>,
  )

  @Serializable
  data class Broadcast(val transaction: Transaction, val clock: Long)
}

/** The leader's side: what its peers subscribe to. */
fun Transactor.asRemoteKernel(): RemoteKernel {
  check(middleware is LeaderTransactorMiddleware) { "Only a leader serves followers" }
  val leader = this
  return object : RemoteKernel {
    override suspend fun subscribe(author: UID): RemoteKernel.Subscription {
      val (snapshot, channel) = leader.addPeer { it != author }
      return RemoteKernel.Subscription(snapshot.asFlowOfEntities(), leader.vectorClock, channel.consumeAsFlow())
    }

    override suspend fun transact(transaction: Transaction) = leader.apply(transaction.author, emptyList(), transaction.instructions)
  }
}

private fun List<DurableSnapshot.DurableEntity>.asFlowOfEntities(): Flow<DurableSnapshot.DurableEntity> = kotlinx.coroutines.flow.flowOf(*toTypedArray())

/**
 * The follower's side: takes the leader's snapshot, then applies the leader's transactions and sends the
 * follower's own shared transactions to [send], until cancelled.
 */
suspend fun Transactor.follow(subscription: RemoteKernel.Subscription, send: suspend (Transaction) -> Unit): Nothing {
  check(middleware is FollowerTransactorMiddleware) { "Only a follower follows a leader" }
  // The peer comes first, so that a change made as soon as the snapshot shows is sent too; the snapshot is
  // the leader's (the one author of its clock) and is applied on its behalf, so it is not sent back.
  val (_, outgoing) = addPeer { it == uid }
  apply(subscription.vectorClock.keys.single(), subscription.snapshot.toList(), emptyList())
  coroutineScope {
    launch { for (broadcast in outgoing) send(broadcast.transaction) }
    subscription.transactions.collect { apply(it.transaction.author, emptyList(), it.transaction.instructions) }
  }
  error("The leader ended the subscription")
}

/** Starts the kernel's logical clock; the stand-in counts transactions in its transactor. */
fun ChangeScope.initWorkspaceClock() {}
