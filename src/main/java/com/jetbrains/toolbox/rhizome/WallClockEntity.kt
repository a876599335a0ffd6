/*
 * Keeps one entity whose clock attribute is transient, so the Clock lives only in memory and is
 * not serialized like durable attributes.
 */
package com.jetbrains.toolbox.rhizome

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.kernel.shared
import kotlinx.datetime.Clock

class WallClockEntity(override val eid: EID) : Entity {
  companion object : EntityType<WallClockEntity>(WallClockEntity::class, ::WallClockEntity) {
    private val ClockAttribute: Required<Clock> = requiredTransient("clock")

    context(changeScope: ChangeScope)
    fun create(clock: Clock): WallClockEntity = shared {
      // When one entity already exists it is returned and the given clock is ignored; otherwise
      // the type is registered before the first entity is made.
      WallClockEntity.singleOrNull() ?: run {
        register(WallClockEntity)
        WallClockEntity.new {
          it[ClockAttribute] = clock
        }
      }
    }
  }

  val clock: Clock by ClockAttribute
}
