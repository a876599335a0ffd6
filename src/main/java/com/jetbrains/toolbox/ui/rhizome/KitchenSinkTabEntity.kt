/*
 * Durable entity that pairs a tab name with a reference to another entity as its content. create
 * must run inside a ChangeScope and sets both required attributes, which the name and content
 * properties read back.
 */
package com.jetbrains.toolbox.ui.rhizome

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import fleet.kernel.DurableEntityType
import kotlinx.serialization.builtins.serializer

class KitchenSinkTabEntity(override val eid: Int) : Entity {
    val name: String by NameAttr
    val content: Entity by ContentAttr

    companion object : DurableEntityType<KitchenSinkTabEntity>(KitchenSinkTabEntity::class, ::KitchenSinkTabEntity) {
        private val NameAttr = requiredValue("name", String.serializer())
        /**
         * A reference attribute, so any Entity can serve as a tab's content.
         */
        private val ContentAttr = requiredRef("content")
        context(changeScope: ChangeScope)
        fun create(name: String, content: Entity): KitchenSinkTabEntity = changeScope.new(this) {
            it[NameAttr] = name
            it[ContentAttr] = content
        }
    }
}
