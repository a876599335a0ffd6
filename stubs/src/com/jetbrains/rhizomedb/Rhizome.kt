/*
 * Stand-in for the reactive entity database that the app's rhizome code imports (no registry serves it).
 * A small in-memory working replacement: entities with typed attributes in immutable DB values, change
 * scopes that record their novelty, and the pattern hashes that reactive readers depend on.
 * Transactions, storage and replication are in fleet.kernel.
 */
package com.jetbrains.rhizomedb

import androidx.compose.runtime.DataSource
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass
import kotlin.reflect.KProperty
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

typealias EID = Int

interface Entity {
  val eid: EID

  context(scope: ChangeScope)
  operator fun <T> set(attr: Attributes<*>.Required<T>, value: T) = scope.set(this, attr, value)
}

enum class Indexing { NOT_INDEXED, INDEXED, UNIQUE }

/** Kinds of instruction that a kernel may keep local (named by the instruction sets). */
class EffectInstruction
class MapAttribute
class ReifyEntities

val dbJson: Json = Json {
  ignoreUnknownKeys = true
  encodeDefaults = true
  allowStructuredMapKeys = true
}

/** An attribute. One with a [serializer] (or a reference) is durable; one without stays in memory. */
class Attribute<T> internal constructor(
  val ident: String,
  val serializer: KSerializer<T>?,
  val isRef: Boolean,
  val indexing: Indexing,
) {
  val isDurable: Boolean get() = serializer != null || isRef

  init {
    registry[ident] = this
  }

  override fun toString(): String = ident

  companion object {
    private val registry = ConcurrentHashMap<String, Attribute<*>>()

    fun byIdent(ident: String): Attribute<*>? = registry[ident]

    /** Every entity holds its type's ident under this attribute. */
    val Type: Attribute<String> = Attribute("rhizome/type", String.serializer(), false, Indexing.INDEXED)
  }
}

open class Attributes<E>(val namespace: String) {
  inner class Required<T>(val attr: Attribute<T>) {
    @Suppress("UNCHECKED_CAST")
    operator fun getValue(thisRef: Any, property: KProperty<*>): T {
      val eid = (thisRef as Entity).eid
      return readAttribute(eid, attr) ?: error("Entity $eid has no $attr")
    }
  }

  inner class Optional<T>(val attr: Attribute<T>) {
    operator fun getValue(thisRef: Any, property: KProperty<*>): T? = readAttribute((thisRef as Entity).eid, attr)
  }

  private fun <T> attribute(name: String, serializer: KSerializer<T>?, isRef: Boolean, indexing: Indexing) =
    Attribute("$namespace/$name", serializer, isRef, indexing)

  fun <T> requiredValue(name: String, serializer: KSerializer<T>, indexing: Indexing = Indexing.NOT_INDEXED): Required<T> =
    Required(attribute(name, serializer, false, indexing))

  fun <T> optionalValue(name: String, serializer: KSerializer<T>, indexing: Indexing = Indexing.NOT_INDEXED): Optional<T> =
    Optional(attribute(name, serializer, false, indexing))

  fun <T> requiredTransient(name: String, indexing: Indexing = Indexing.NOT_INDEXED): Required<T> =
    Required(attribute(name, null, false, indexing))

  fun <T> optionalTransient(name: String, indexing: Indexing = Indexing.NOT_INDEXED): Optional<T> =
    Optional(attribute(name, null, false, indexing))

  fun requiredRef(name: String, indexing: Indexing = Indexing.NOT_INDEXED): Required<Entity> =
    Required(attribute(name, null, true, indexing))

  fun optionalRef(name: String, indexing: Indexing = Indexing.NOT_INDEXED): Optional<Entity> =
    Optional(attribute(name, null, true, indexing))
}

/** A type of entity: [factory] wraps an entity id in the entity's class. */
abstract class EntityType<E>(val entityClass: KClass<*>, internal val factory: (EID) -> E) :
  Attributes<E>(entityClass.qualifiedName ?: entityClass.toString()) {
  val ident: String get() = namespace

  /** Entities of a durable type are stored and shared with the kernel's peers. */
  open val isDurable: Boolean get() = false

  fun all(): List<E> {
    DataSource.readDependency(Pattern.hash(null, Attribute.Type, ident))
    return DbContext.current().all(this)
  }

  fun singleOrNull(): E? = all().singleOrNull()
}

/** An immutable state of the database: attribute values by entity, and the registered types. */
class DB internal constructor(
  internal val entities: Map<EID, Map<Attribute<*>, Any?>>,
  internal val types: Map<String, EntityType<*>>,
) {
  internal fun typeOf(eid: EID): EntityType<*>? = entities[eid]?.get(Attribute.Type)?.let { types[it] }

  @Suppress("UNCHECKED_CAST")
  internal fun <E> entity(eid: EID): E? = typeOf(eid)?.factory?.invoke(eid) as E?

  internal fun <E> all(type: EntityType<E>): List<E> =
    entities.entries.filter { it.value[Attribute.Type] == type.ident }.sortedBy { it.key }.mapNotNull { entity<E>(it.key) }

  companion object {
    val Empty: DB = DB(emptyMap(), emptyMap())
  }
}

/** One asserted (or retracted) value. */
data class Datom(val eid: EID, val attr: Attribute<*>, val value: Any?, val added: Boolean)

/** Where reads find their DB: a transaction's state, a query's state, or the kernel of the running code. */
object DbContext {
  internal val local = ThreadLocal<(() -> DB)?>()

  /** The kernel of the running coroutine, set by its context element. */
  val source: ThreadLocal<(() -> DB)?> = ThreadLocal()

  /** The process's kernel, for code that runs outside any kernel context (the UI thread). */
  @Volatile
  var default: (() -> DB)? = null

  fun current(): DB = (local.get() ?: source.get() ?: default)?.invoke() ?: error("No rhizome DB in this context")

  fun <T> withDb(db: () -> DB, block: () -> T): T {
    val previous = local.get()
    local.set(db)
    try {
      return block()
    }
    finally {
      local.set(previous)
    }
  }
}

object Pattern {
  fun hash(eid: EID?, attr: Attribute<*>?, value: Any?): Long = listOf(eid, attr?.ident, value).hashCode().toLong()

  /** The patterns that a change of [attr] on [eid] to [value] touches. */
  fun patternHashes(eid: EID, attr: Attribute<*>, value: Any?): Sequence<Long> =
    sequenceOf(hash(eid, attr, null), hash(null, attr, value), hash(null, attr, null))
}

@Suppress("UNCHECKED_CAST")
internal fun <T> readAttribute(eid: EID, attr: Attribute<T>): T? {
  DataSource.readDependency(Pattern.hash(eid, attr, null))
  val db = DbContext.current()
  val value = db.entities[eid]?.get(attr) ?: return null
  return (if (attr.isRef) db.entity<Entity>(value as EID) else value) as T?
}

val Entity.exists: Boolean
  get() {
    DataSource.readDependency(Pattern.hash(eid, Attribute.Type, null))
    return DbContext.current().entities.containsKey(eid)
  }

/** The entities whose [attr] holds [value]. */
fun <E, T> entities(attr: Attributes<E>.Required<T>, value: T): List<E> {
  DataSource.readDependency(Pattern.hash(null, attr.attr, value))
  val db = DbContext.current()
  return db.entities.entries.filter { it.value[attr.attr] == value }.sortedBy { it.key }.mapNotNull { db.entity<E>(it.key) }
}

class EntityBuilder<E> internal constructor(private val scope: ChangeScope, private val eid: EID) {
  operator fun <T> set(attr: Attributes<*>.Required<T>, value: T) = scope.setValue(eid, attr.attr, value)
  operator fun <T> set(attr: Attributes<*>.Optional<T>, value: T?) = scope.setValue(eid, attr.attr, value)
}

/**
 * A transaction in progress: every change makes a new DB value and is recorded as novelty. Entity ids are
 * allocated in the kernel's [partition] so that peers never collide.
 */
class ChangeScope internal constructor(var db: DB, private val partition: Int, private var counter: Int) {
  val novelty: MutableList<Datom> = ArrayList()
  internal val nextCounter: Int get() = counter

  fun register(type: EntityType<*>) {
    if (db.types[type.ident] == null) db = DB(db.entities, db.types + (type.ident to type))
  }

  fun <E> new(type: EntityType<E>, init: (EntityBuilder<E>) -> Unit = {}): E {
    register(type)
    val eid = (partition shl 24) or ++counter
    setValue(eid, Attribute.Type, type.ident)
    init(EntityBuilder(this, eid))
    return db.entity(eid)!!
  }

  @JvmName("newOfType")
  fun <E> EntityType<E>.new(init: (EntityBuilder<E>) -> Unit = {}): E = new(this, init)

  fun <T> set(entity: Entity, attr: Attributes<*>.Required<T>, value: T) = setValue(entity.eid, attr.attr, value)

  internal fun setValue(eid: EID, attr: Attribute<*>, value: Any?) {
    val stored = if (attr.isRef && value is Entity) value.eid else value
    val attrs = db.entities[eid] ?: emptyMap()
    if (attrs.containsKey(attr) && attrs[attr] == stored) return
    attrs[attr]?.let { novelty += Datom(eid, attr, it, added = false) }
    if (stored == null) {
      db = DB(db.entities + (eid to (attrs - attr)), db.types)
    }
    else {
      novelty += Datom(eid, attr, stored, added = true)
      db = DB(db.entities + (eid to (attrs + (attr to stored))), db.types)
    }
  }

  fun deleteEntity(eid: EID) {
    val attrs = db.entities[eid] ?: return
    attrs.forEach { (attr, value) -> novelty += Datom(eid, attr, value, added = false) }
    db = DB(db.entities - eid, db.types)
  }

  /** Makes room for entities that arrive with ids of this partition (from storage). */
  internal fun reserve(eid: EID) {
    if (eid ushr 24 == partition) counter = maxOf(counter, eid and 0xFFFFFF)
  }
}

context(scope: ChangeScope)
fun Entity.delete() = scope.deleteEntity(eid)
