/*
 * Stand-in for the kernel of the reactive entity database (no registry serves it): a transactor per
 * kernel that commits changes one at a time, publishes each DB value and its novelty, keeps durable
 * entities in a storage, and shares them with peers (see fleet.kernel.rebase).
 */
package fleet.kernel

import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.DB
import com.jetbrains.rhizomedb.DbContext
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Datom
import com.jetbrains.rhizomedb.dbJson
import fleet.kernel.rebase.RemoteKernel
import fleet.kernel.rebase.SharedInstruction
import fleet.kernel.rebase.Transaction
import fleet.kernel.rebase.TransactorMiddleware
import fleet.kernel.rete.Rete
import fleet.util.UID
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ThreadContextElement
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.int

class Change(val dbBefore: DB, val dbAfter: DB, val novelty: List<Datom>)

sealed class SubscriptionEvent {
  abstract val db: DB

  class First(override val db: DB) : SubscriptionEvent()
  class Next(override val db: DB, val change: Change) : SubscriptionEvent()
  class Reset(override val db: DB) : SubscriptionEvent()
}

/** Commits the changes of one kernel, one at a time. */
class Transactor internal constructor(
  val partition: Int,
  val middleware: TransactorMiddleware,
) : CoroutineContext.Element {
  companion object Key : CoroutineContext.Key<Transactor>

  override val key: CoroutineContext.Key<*> get() = Key

  val uid: UID = UID.random()
  private val lock = Any()
  private var counter = 0
  private var clock = 0L
  private val state = MutableStateFlow(DB.Empty)
  private val events = MutableSharedFlow<SubscriptionEvent>(extraBufferCapacity = Int.MAX_VALUE)
  private val peers = ArrayList<Peer>()

  private class Peer(val accepts: (UID) -> Boolean, val channel: Channel<RemoteKernel.Broadcast>)

  val dbState: StateFlow<DB> = state.asStateFlow()

  val log: Flow<SubscriptionEvent> = events.onSubscription { emit(SubscriptionEvent.First(state.value)) }

  /**
   * Unlike the kernel's changeAsync, which hands the change to the transactor and returns before
   * it is applied, this stub runs the change at once on the caller's thread under the commit lock
   * and wraps the result in a Deferred that is already complete. A change that throws therefore
   * throws from this call, rather than failing the Deferred.
   */
  fun <T> changeAsync(f: ChangeScope.() -> T): Deferred<T> = CompletableDeferred(change(f))

  /**
   * In this stub changeSuspend never suspends. It commits on the calling thread under the same
   * lock as change, so a long change blocks that thread and every other committer until it
   * finishes.
   */
  suspend fun <T> changeSuspend(f: ChangeScope.() -> T): T = change(f)

  fun <T> change(f: ChangeScope.() -> T): T = commit(uid, f)

  internal fun <T> commit(author: UID, f: ChangeScope.() -> T): T = synchronized(lock) {
    val before = state.value
    val scope = ChangeScope(before, partition, counter)
    val result = DbContext.withDb({ scope.db }) { scope.f() }
    counter = scope.nextCounter
    if (scope.novelty.isEmpty()) return result
    val change = Change(before, scope.db, scope.novelty.toList())
    state.value = scope.db
    events.tryEmit(SubscriptionEvent.Next(scope.db, change))
    val shared = sharedInstructions(change)
    if (shared.isNotEmpty()) {
      val broadcast = RemoteKernel.Broadcast(Transaction(author, shared), ++clock)
      peers.forEach { if (it.accepts(author)) it.channel.trySend(broadcast) }
    }
    result
  }

  /** The shared part of the DB: the durable attributes of the entities of durable types. */
  internal fun snapshot(db: DB = state.value, storageKey: StorageKey? = null): List<DurableSnapshot.DurableEntity> =
    db.entities.mapNotNull { (eid, attrs) ->
      val type = db.types[attrs[Attribute.Type]] ?: return@mapNotNull null
      if (!type.isDurable) return@mapNotNull null
      if (storageKey != null && attrs[Durable.storageKeyAttr.attr] != storageKey) return@mapNotNull null
      DurableSnapshot.DurableEntity(eid, type.ident, attrs.mapNotNull { (attr, value) ->
        encode(attr, value)?.let { attr.ident to it }
      }.toMap())
    }.sortedBy { it.eid }

  private fun sharedInstructions(change: Change): List<SharedInstruction> = change.novelty.mapNotNull { datom ->
    val db = if (datom.added) change.dbAfter else change.dbBefore
    if (db.typeOf(datom.eid)?.isDurable != true || !datom.attr.isDurable) return@mapNotNull null
    if (!datom.added && change.novelty.any { it.added && it.eid == datom.eid && it.attr == datom.attr }) return@mapNotNull null
    SharedInstruction(datom.eid, datom.attr.ident, if (datom.added) encode(datom.attr, datom.value) else null)
  }

  /** Applies what a peer (or the storage) shares, on behalf of [author]. */
  internal fun apply(author: UID, entities: List<DurableSnapshot.DurableEntity>, instructions: List<SharedInstruction>) =
    commit(author) {
      entities.forEach { entity ->
        val type = db.types[entity.type] ?: return@forEach
        reserve(entity.eid)
        setValue(entity.eid, Attribute.Type, type.ident)
        entity.attributes.forEach { (ident, json) -> Attribute.byIdent(ident)?.let { setValue(entity.eid, it, decode(it, json)) } }
      }
      instructions.forEach { instruction ->
        val attr = Attribute.byIdent(instruction.attribute) ?: return@forEach
        when {
          attr == Attribute.Type && instruction.value == null -> deleteEntity(instruction.eid)
          attr == Attribute.Type && db.types[decode(attr, instruction.value!!) as String] == null -> {}
          attr != Attribute.Type && instruction.eid !in db.entities -> {}
          else -> {
            reserve(instruction.eid)
            setValue(instruction.eid, attr, instruction.value?.let { decode(attr, it) })
          }
        }
      }
    }

  /** Shares every commit whose author [accepts] with a peer, after the current snapshot. */
  internal fun addPeer(accepts: (UID) -> Boolean): Pair<List<DurableSnapshot.DurableEntity>, Channel<RemoteKernel.Broadcast>> =
    synchronized(lock) {
      val channel = Channel<RemoteKernel.Broadcast>(Channel.UNLIMITED)
      peers += Peer(accepts, channel)
      channel.invokeOnClose { synchronized(lock) { peers.removeAll { it.channel === channel } } }
      snapshot() to channel
    }

  internal val vectorClock: Map<UID, Long> get() = synchronized(lock) { mapOf(uid to clock) }

  @Suppress("UNCHECKED_CAST")
  private fun encode(attr: Attribute<*>, value: Any?): JsonElement? = when {
    value == null -> null
    attr.isRef -> JsonPrimitive(value as EID)
    else -> attr.serializer?.let { dbJson.encodeToJsonElement(it as KSerializer<Any?>, value) }
  }

  private fun decode(attr: Attribute<*>, json: JsonElement): Any? =
    if (attr.isRef) (json as JsonPrimitive).int else dbJson.decodeFromJsonElement(attr.serializer!!, json)
}

/** Carries the kernel into the coroutines that run in it, so that their reads see its DB. */
class DbSource {
  class ContextElement(val transactor: Transactor) : ThreadContextElement<(() -> DB)?> {
    companion object Key : CoroutineContext.Key<ContextElement>

    override val key: CoroutineContext.Key<*> get() = Key

    override fun updateThreadContext(context: CoroutineContext): (() -> DB)? {
      val previous = DbContext.source.get()
      DbContext.source.set { transactor.dbState.value }
      return previous
    }

    override fun restoreThreadContext(context: CoroutineContext, oldState: (() -> DB)?) = DbContext.source.set(oldState)
  }
}

val CoroutineContext.transactor: Transactor
  get() = this[Transactor] ?: defaultTransactor.value ?: error("No transactor in this context")

/** The running coroutine's kernel, or the process's kernel once it has started. */
suspend fun transactor(): Transactor = currentCoroutineContext()[Transactor] ?: defaultTransactor.filterNotNull().first()

fun <T> Transactor.changeAsync(f: ChangeScope.() -> T): Deferred<T> = changeAsync(f)

internal val defaultTransactor = MutableStateFlow<Transactor?>(null)

/** Runs [block] in a new kernel: its transactor, its queries and its DB for reads. */
suspend fun <T> TransactorMiddleware.withTransactor(partition: Int, block: suspend CoroutineScope.(Transactor) -> T): T {
  val transactor = Transactor(partition, this)
  val previous = defaultTransactor.value
  if (previous == null) {
    defaultTransactor.value = transactor
    DbContext.default = { transactor.dbState.value }
  }
  try {
    return withContext(transactor + Rete(transactor) + DbSource.ContextElement(transactor)) { block(transactor) }
  }
  finally {
    if (previous == null) {
      defaultTransactor.value = null
      DbContext.default = null
    }
  }
}

/** Marks changes that the kernel shares with its peers; entities of durable types always are. */
context(scope: ChangeScope)
fun <T> shared(block: ChangeScope.() -> T): T = scope.block()

@Serializable
data class StorageKey(val name: String)

object Durable : Attributes<Entity>("durable") {
  val storageKeyAttr: Required<StorageKey> = requiredValue("storageKey", StorageKey.serializer())
}

abstract class DurableEntityType<E>(entityClass: kotlin.reflect.KClass<*>, factory: (EID) -> E) : EntityType<E>(entityClass, factory) {
  override val isDurable: Boolean get() = true
}

@Serializable
data class DurableSnapshot(val entities: List<DurableEntity>) {
  @Serializable
  data class DurableEntity(val eid: EID, val type: String, val attributes: Map<String, JsonElement>)
}

@Serializable
data class DurableSnapshotWithPartitions(val partitions: Map<Int, DurableSnapshot>) {
  companion object {
    val Empty: DurableSnapshotWithPartitions = DurableSnapshotWithPartitions(emptyMap())
  }
}

/**
 * Keeps the durable entities tagged with [key] in a storage: loads them before [block] runs, and stores
 * them [debounceMillis] after each change and when [block] ends.
 */
suspend fun withStorage(
  key: StorageKey,
  debounceMillis: Long,
  load: suspend () -> DurableSnapshotWithPartitions,
  store: suspend (DurableSnapshotWithPartitions) -> Unit,
  block: suspend CoroutineScope.() -> Unit,
) {
  val transactor = currentCoroutineContext().transactor
  Durable.storageKeyAttr.hashCode()
  transactor.apply(transactor.uid, load().partitions.values.flatMap { it.entities }, emptyList())
  fun snapshot() = DurableSnapshotWithPartitions(transactor.snapshot(storageKey = key).groupBy { it.eid ushr 24 }.mapValues { DurableSnapshot(it.value) })
  try {
    coroutineScope {
      val saver = launch {
        var stored = snapshot()
        transactor.log.filterIsInstance<SubscriptionEvent.Next>().collectLatest {
          delay(debounceMillis)
          val current = snapshot()
          if (current != stored) store(current).also { stored = current }
        }
      }
      block()
      saver.cancel()
    }
  }
  finally {
    withContext(NonCancellable) { store(snapshot()) }
  }
}
