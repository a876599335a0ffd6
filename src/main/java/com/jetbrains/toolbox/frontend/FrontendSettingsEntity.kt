/*
 * Keeps one durable settings entity holding a single boolean flag. The setter creates the entity
 * on first use, tagged with the toolbox storage key, and updates it after that. The reader returns
 * false when no entity exists yet.
 */
package com.jetbrains.toolbox.frontend

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.toolbox.rhizome.toolboxStorageKey
import fleet.kernel.Durable
import fleet.kernel.DurableEntityType
import kotlinx.serialization.builtins.serializer

class FrontendSettingsEntity(override val eid: Int) : Entity {
    val allowFrontendProcess: Boolean by AllowFrontendProcessAttr
    companion object : DurableEntityType<FrontendSettingsEntity>(FrontendSettingsEntity::class, ::FrontendSettingsEntity) {
        private val AllowFrontendProcessAttr = requiredValue("allowFrontendProcess", Boolean.serializer())

        context(changeScope: ChangeScope)
        fun setAllowFrontendProcess(value: Boolean) {
            // The required attribute must be present when the entity is created, so the value is
            // written here and again by the set call below.
            val entity = singleOrNull() ?: changeScope.new(this) {
                it[AllowFrontendProcessAttr] = value
                it[Durable.storageKeyAttr] = toolboxStorageKey
            }
            changeScope.set(entity, AllowFrontendProcessAttr, value)
        }

        val allowFrontendProcess: Boolean get() {
            return singleOrNull()?.allowFrontendProcess ?: false
        }
    }
}
