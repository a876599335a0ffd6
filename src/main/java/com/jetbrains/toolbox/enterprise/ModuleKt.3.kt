package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.fleet.EnterpriseFleetInfoFileManager
import com.jetbrains.toolbox.enterprise.settings.EnterpriseSettingsController
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

// Koin modules for enterprise mode: definitions created on demand and singletons created at start.
val lazyEnterpriseModule = module(createdAtStart = false, moduleDeclaration = { lazyEnterpriseModuleSetup(this) })

/**
 * Singletons in this module are built as soon as Koin starts rather than on first lookup.
 */
val eagerEnterpriseModule = module(createdAtStart = true, moduleDeclaration = { eagerEnterpriseModuleSetup(this) })

private fun enterpriseModuleSetup(module: Module) {
  module.includes(lazyEnterpriseModule)
  module.includes(eagerEnterpriseModule)
}

private fun eagerEnterpriseModuleSetup(module: Module) {
  // Every get() here must resolve when Koin starts, so a missing definition fails at startup. The
  // disable configurator is looked up by its qualifier name, and getAll() passes every registered
  // cache manager, or an empty list if none exist.
  module.single {
    EnterpriseOnAuthStateChangeSetup(
      refresher = get(),
      enterpriseConfigManager = get(),
      enterpriseAccountProvider = get(),
      toolTerminatorFactory = get(),
      toolManager = get(),
      disableEnterpriseModeConfigurator = get(named("disableEnterpriseModeConfigurator")),
      enterpriseCacheManagers = getAll(),
      enterprisePluginSubscriptionsCleaner = get(),
      licenseLimitStatusManager = get(),
      toolboxVersionUpdateDialogPresenter = get(),
      storageManager = get(),
      coroutineScope = get()
    )
  }
  module.single {
    // getAll() passes every registered forced-settings checker.
    EnterpriseSettingsController(
      accountManager = get(),
      enterpriseSettingsControlIntervalsProvider = get(),
      forcedSettingsCheckers = getAll(),
      settingsRefresher = get(),
      coroutineScope = get()
    )
  }
  module.single {
    EnterpriseFleetInfoFileManager(
      enterpriseConfigManager = get(),
      infoFileEditor = get(),
      executablePathProvider = get(),
      coroutineScope = get(),
    )
  }
}
