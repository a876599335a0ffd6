/*
 * Durable entity with no attributes of its own, meant to exist once. getOrCreate must run inside a
 * ChangeScope and returns the existing entity or creates it.
 */
package com.jetbrains.toolbox.ui.rhizome

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import fleet.kernel.DurableEntityType
import fleet.kernel.shared

class KitchenSinkRhizomeContentEntity(override val eid: Int) : Entity {
    companion object : DurableEntityType<KitchenSinkRhizomeContentEntity>(KitchenSinkRhizomeContentEntity::class, ::KitchenSinkRhizomeContentEntity) {
        context(changeScope: ChangeScope)
        fun getOrCreate(): KitchenSinkRhizomeContentEntity =
            shared {
                singleOrNull() ?:  new(this@Companion) {  }
            }
    }
}
