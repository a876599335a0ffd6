/*
 * Registers the Fleet core components in a Koin module.
 */
package com.jetbrains.toolbox.fleet.core

import com.jetbrains.toolbox.fleet.FleetDirectoriesPathResolver
import com.jetbrains.toolbox.fleet.FleetStatusManager
import com.jetbrains.toolbox.tools.ToolStatusProvider
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.module

val fleetCoreModule = module {
  // A single shared instance serves both interfaces, so lookups through either interface get the
  // same object.
  single { FleetStatusManagerImpl(get(), get(), get(), get()) } binds arrayOf(FleetStatusManager::class, ToolStatusProvider::class)
  single { FleetDirectoriesPathResolverImpl } bind FleetDirectoriesPathResolver::class
}
