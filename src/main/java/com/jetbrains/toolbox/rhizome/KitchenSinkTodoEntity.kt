/*
 * Defines a durable to-do entity with a required title and done flag, both serialized with kotlinx
 * serializers. The companion's create makes items inside a change scope and tags them with the
 * toolbox storage key, and setDone later changes the flag in a change scope.
 */
package com.jetbrains.toolbox.rhizome

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import fleet.kernel.Durable
import fleet.kernel.DurableEntityType
import fleet.kernel.shared
import kotlinx.serialization.builtins.serializer

class KitchenSinkTodoEntity(override val eid: EID) : Entity {
  companion object : DurableEntityType<KitchenSinkTodoEntity>(KitchenSinkTodoEntity::class, ::KitchenSinkTodoEntity) {
    private val TitleAttr: Required<String> = requiredValue("title", String.serializer())
    private val DoneAttr: Required<Boolean> = requiredValue("done", Boolean.serializer())

    context(changeScope: ChangeScope)
    /**
     * done defaults to false, so a new item starts open unless the caller passes true.
     */
    fun create(title: String, done: Boolean = false): KitchenSinkTodoEntity = shared {
      new(KitchenSinkTodoEntity) {
        it[TitleAttr] = title
        it[DoneAttr] = done
        it[Durable.storageKeyAttr] = toolboxStorageKey
      }
    }
  }

  val title: String by TitleAttr
  val done: Boolean by DoneAttr

  context(changeScope: ChangeScope)
  fun setDone(done: Boolean) {
    this[DoneAttr] = done
  }
}
