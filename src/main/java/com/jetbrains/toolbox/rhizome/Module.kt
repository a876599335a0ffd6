package com.jetbrains.toolbox.rhizome

import com.jetbrains.rhizomedb.EntityType
import org.koin.core.module.Module
import org.koin.core.qualifier.TypeQualifier
import org.koin.dsl.module

val rhizomeModule = module {
  // WallClockEntity is not listed here because its create registers the type itself.
  rhizomeEntity(KitchenSinkTodoEntity)
}

/** Registers an entity type for the kernel, qualified by its companion's type like the other registrations. */
fun Module.rhizomeEntity(entityType: EntityType<*>) {
  single<EntityType<*>>(TypeQualifier(entityType::class)) { entityType }
}
