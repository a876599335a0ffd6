/*
 * Defines a durable database entity whose one required attribute refers to another entity as the
 * dialog content. The companion's new must run inside a change scope and creates the entity within
 * a shared block.
 */
package com.jetbrains.toolbox.frontend

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import fleet.kernel.DurableEntityType
import fleet.kernel.shared

class FrontendDialogEntity(override val eid: Int) : Entity {
    val content by ContentAttribute

    companion object : DurableEntityType<FrontendDialogEntity>(FrontendDialogEntity::class, ::FrontendDialogEntity) {
        val ContentAttribute: Required<Entity> = requiredRef("content")

        context(changeScope: ChangeScope)
        fun new(content: Entity): FrontendDialogEntity {
            return shared {
                FrontendDialogEntity.new {
                    it[ContentAttribute] = content
                }
            }
        }
    }
}
