package com.jetbrains.toolbox.rhizome

import org.koin.dsl.module

val rhizomeModule = module {
  // WallClockEntity is not listed here because its create registers the type itself.
  rhizomeEntity(KitchenSinkTodoEntity)
}
