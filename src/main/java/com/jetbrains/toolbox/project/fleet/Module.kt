/*
 * Declares Koin singletons for Fleet projects; the detector and updater are also bound to the
 * shared ProjectDetector and ProjectModelUpdater interfaces.
 */
@file:JvmName("ModuleKt")

package com.jetbrains.toolbox.project.fleet

import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.project.ProjectDetector
import com.jetbrains.toolbox.project.ProjectModelUpdater
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module

val projectFleetModule: Module = module {
  single { FleetProjectScanner(get()) }
  // Receives the provider's state property rather than the provider itself; the other arguments
  // resolve by inferred type.
  single { FleetProjectDetector(get(), get<AvailableToolProvider>().state, get<ToolManager>(), get(), get(), get()) } bind ProjectDetector::class
  single { FleetLaunchMethodUpdater(get(), get<AvailableToolProvider>().state, get(), get()) } bind ProjectModelUpdater::class
}
