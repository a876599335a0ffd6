/*
 * Registers, with Koin, the services Toolbox uses to manage IntelliJ-based IDEs and VS Code,
 * including VM options, plugins, notifications, run status, localization and logs. A lazy module
 * holds definitions that are built only when first requested, and an eager module holds singletons
 * created when Koin starts. The public `intellijModule` combines the two. The qualifiers "vscode"
 * and "enterprise" select other implementations of an interface whose unqualified binding is the
 * IDE default. Several singletons are also bound to shared interfaces such as ToolConfigurator,
 * ToolRefreshHandler, ToolStatusProvider and ToolInstaller, so one instance can be found under
 * more than one type.
 */
@file:JvmName("ModuleKt")

package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.intellij.notifications.IntelliJLocalAddressInfoProviderImpl
import com.jetbrains.toolbox.intellij.notifications.IntelliJNotifier
import com.jetbrains.toolbox.intellij.notifications.IntelliJNotifierImpl
import com.jetbrains.toolbox.intellij.notifications.IntelliJResponseManager
import com.jetbrains.toolbox.intellij.notifications.IntelliJResponseManagerImpl
import com.jetbrains.toolbox.intellij.notifications.IntelliJUpdateNotifier
import com.jetbrains.toolbox.intellij.plugins.IntelliJDisabledPluginsManagerImpl
import com.jetbrains.toolbox.intellij.plugins.IntelliJPluginDownloaderImpl
import com.jetbrains.toolbox.intellij.plugins.IntellijPluginInstallerImpl
import com.jetbrains.toolbox.intellij.plugins.IntellijPluginVersionDetector
import com.jetbrains.toolbox.intellij.plugins.IntellijPluginVersionDetectorImpl
import com.jetbrains.toolbox.intellij.plugins.ToolDisabledPluginsManager
import com.jetbrains.toolbox.intellij.plugins.ToolPluginDownloader
import com.jetbrains.toolbox.intellij.plugins.ToolPluginInstaller
import com.jetbrains.toolbox.intellij.plugins.VSCodeCliRunner
import com.jetbrains.toolbox.intellij.plugins.VSCodeCliRunnerImpl
import com.jetbrains.toolbox.intellij.plugins.VSCodeDisabledPluginsManagerImpl
import com.jetbrains.toolbox.intellij.plugins.VSCodePluginDownloaderImpl
import com.jetbrains.toolbox.intellij.plugins.VSCodePluginInstallerImpl
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManagerImpl
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsSynchronizer
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsSynchronizerImpl
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsUpdater
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsValidator
import com.jetbrains.toolbox.station.comms.stationCommunicationsLazyModule
import com.jetbrains.toolbox.tools.ToolStatusProvider
import com.jetbrains.toolbox.tools.launcher.ToolWelcomeScreenHelper
import com.jetbrains.toolbox.tools.logs.ToolSpecificLogCollector
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.model.InstallStepAdjuster
import com.jetbrains.toolbox.tools.model.ResetToolSettingsHandler
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolInstaller
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider

import okio.FileSystem
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.module

/**
 * A `factory` builds a new registrar on every lookup instead of caching one, and it is exposed as
 * ExtensionRegistrar.
 */
private val intellijSerializersModule = module {
  factory { IntelliJExtensionRegistrar() } bind ExtensionRegistrar::class
}

/**
 * Each `get()` below is resolved when its definition is first built, not when it is declared, so
 * the order of definitions does not matter.
 */
private val lazyIntellijModule = module {
  includes(intellijSerializersModule, stationCommunicationsLazyModule)

  single<IntelliJLocalAddressInfoProvider> {
    IntelliJLocalAddressInfoProviderImpl(
      vmOptionsManager = get(),
      fileSystem = get()
    )
  }
  // Building the manager pulls in the validator, which in turn creates the ports directory on
  // disk.
  single<VmOptionsManager> {
    VmOptionsManagerImpl(
      fileSystem = get(),
      vmOptionsValidator = get()
    )
  }
  // Running IDEs write the port of their built-in server into a file here (named in their
  // .vmoptions), kept out of the temp directory, whose missing paths are dropped from .vmoptions.
  single(named("portsDirectory")) {
    (get<WellKnownPaths>().toolboxCacheLocation / "ports").also { get<FileSystem>().createDirectories(it) }
  }
  // The qualifier must match the "portsDirectory" definition above exactly, or resolution fails
  // because no unqualified Path binding is shown here.
  single<VmOptionsValidator> {
    VmOptionsValidator(
      fileSystem = get(),
      portsDirectory = get(named("portsDirectory"))
    )
  }
  // The instance is also bound as InstallStepAdjuster.
  single {
    IntelliJInstallStepAdjuster(
      vmOptionsManager = get(),
      fileSystem = get()
    )
  } bind InstallStepAdjuster::class
  single {
    CustomVmOptionsRenamer(
      fileSystem = get()
    )
  } bind ToolRefreshHandler::class
  // The four positional `get()` calls are resolved by the constructor's parameter types. The
  // instance is bound as both a configurator and a refresh handler.
  single {
    IntelliJConfigurator(
      get<AvailableToolProvider>().state,
      get(),
      get(),
      get(),
      get(),
    )
  } binds arrayOf(ToolConfigurator::class, ToolRefreshHandler::class)
  // This is bound to the same two interfaces as IntelliJConfigurator, so each of those interfaces
  // has two bindings from this module.
  single<IntelliJLocalizer> {
    IntelliJLocalizer(
      settingsManager = get(),
      availableTools = get<AvailableToolProvider>().state,
      downloadManager = get(),
      shellEnvironment = get(),
      fileSystem = get(),
      intellijDirectoriesPathResolver = get(),
      fileUtils = get(),
    )
  } binds arrayOf(ToolConfigurator::class, ToolRefreshHandler::class)
  // The four positional dependencies are matched by constructor parameter type.
  single {
    IntelliJResetSettingsHandler(get(), get(), get(), get())
  } bind ResetToolSettingsHandler::class
  // The notifier and the status manager (below) share the one IntelliJResponseManager singleton.
  single<IntelliJNotifier> {
    IntelliJNotifierImpl(
      intelliJResponseManager = get(),
      toolRunningStatusChecker = get(),
    )
  }
  single<IntelliJResponseManager> {
    IntelliJResponseManagerImpl(
      intellijAddressParser = get()
    )
  }
  // Both this and IntelliJToolConfigImporter are bound as ToolInstaller, giving that interface two
  // bindings.
  single { IntelliJToolInstaller() } bind ToolInstaller::class
  single { IntelliJToolConfigImporter(get(), get(), get()) } bind ToolInstaller::class
  single { IntelliJUninstallHandler(get()) } bind ToolUninstallHandler::class
  // The plugin installer, the disabled-plugins manager, the localizer and possibly the log
  // collector take this resolver, and it reads directories through the VmOptionsManager.
  single<IntellijDirectoriesPathResolver> {
    IntellijDirectoriesPathResolverImpl(
      vmOptionsManager = get(),
    )
  }
  single<IntellijPluginVersionDetector> {
    IntellijPluginVersionDetectorImpl(get())
  }

  // The OS type is passed so the provider can choose directories per platform.
  single<IntelliJDefaultDirectoryProvider> {
    IntelliJDefaultDirectoryProviderImpl(
      get<WellKnownPaths>(),
      get<OS.Type>()
    )
  }

  // default for Ides
  single<ToolPluginInstaller> {
    // The unqualified binding is the one returned when no "vscode" qualifier is given.
    IntellijPluginInstallerImpl(
      fileSystem = get(),
      intellijDirectoriesPathResolver = get()
    )
  }
  // The VS Code installer and the VS Code disabled-plugins manager both use this one runner.
  single<VSCodeCliRunner> { VSCodeCliRunnerImpl(get()) }
  // for the VsCode
  single<ToolPluginInstaller>(named("vscode")) {
    VSCodePluginInstallerImpl(vsCodeCliRunner = get())
  }
  single<ToolDisabledPluginsManager> {
    IntelliJDisabledPluginsManagerImpl(
      fileSystem = get(),
      intellijDirectoriesPathResolver = get()
    )
  }
  // for the VsCode
  single<ToolDisabledPluginsManager>(named("vscode")) {
    VSCodeDisabledPluginsManagerImpl(
      vsCodeCliRunner = get()
    )
  }
  // The default downloader is built without a verifier, so it passes null explicitly.
  single<ToolPluginDownloader> {
    IntelliJPluginDownloaderImpl(
      downloadManager = get(),
      shellEnvironment = get(),
      fileSystem = get(),
      intelliJPluginVerifier = null,
    )
  }
  // This variant differs from the default only in its verifier, which is resolved under the same
  // "enterprise" qualifier.
  single<ToolPluginDownloader>(named("enterprise")) {
    IntelliJPluginDownloaderImpl(
      downloadManager = get(),
      shellEnvironment = get(),
      fileSystem = get(),
      intelliJPluginVerifier = get(named("enterprise")),
    )
  }
  // The VS Code downloader takes no shell environment and no verifier.
  single<ToolPluginDownloader>(named("vscode")) {
    VSCodePluginDownloaderImpl(
      downloadManager = get(),
      fileSystem = get(),
    )
  }
  // The instance is registered under its concrete type and bound to two interfaces, so every
  // lookup gets the same instance.
  single<IntelliJStatusManagerImpl> {
    IntelliJStatusManagerImpl(
      toolManager = get(),
      intelliJResponseManager = get(),
      coroutineScope = get(),
      backgroundTaskScheduler = get(),
    )
  } binds arrayOf(IntelliJStatusManager::class, ToolStatusProvider::class)
  // Like the status manager above, one instance serves as both a discovery status manager and a
  // ToolStatusProvider.
  single<IntelliJDiscoveryStatusManagerImpl> {
    IntelliJDiscoveryStatusManagerImpl(
      discoveryService = get(),
      toolManager = get(),
      clientProvider = get(),
      scope = get(),
    )
  } binds arrayOf(IntelliJDiscoveryStatusManager::class, ToolStatusProvider::class)
  // The collector is registered under a name qualifier and is also bound as
  // ToolSpecificLogCollector.
  single<IntelliJLogCollector>(named("intelliJLogCollector")) {
    IntelliJLogCollector(
      toolManager = get(),
      fileSystem = get(),
      intellijConfigDirectoriesPathResolver = get()
    )
  } bind ToolSpecificLogCollector::class

  // The helper is built from the account manager, the available-tools state and a coroutine scope.
  single<IntelliJSplitModeHelper> {
    IntelliJSplitModeHelperImpl(
      accountManager = get(),
      availableTools = get<AvailableToolProvider>().state,
      coroutineScope = get()
    )
  }
  single<ToolWelcomeScreenHelper> {
    IntelliJWelcomeScreenHelper(launcher = get())
  }
}

/**
 * `createdAtStart = true` builds these singletons as soon as Koin starts, which also builds any
 * lazy dependencies they resolve.
 */
private val eagerIntellijModule = module {
  // The concrete VmOptionsUpdater is exposed only as IntelliJSettingsUpdater.
  single<IntelliJSettingsUpdater>(createdAtStart = true) {
    VmOptionsUpdater(
      vmOptionsManager = get(),
      toolManager = get(),
      executablePathProvider = get(),
      fileSystem = get(),
      coroutineScope = get(),
    )
  }
  single<IntelliJUpdateNotifier>(createdAtStart = true) {
    IntelliJUpdateNotifier(
      intelliJNotifier = get(),
      intelliJStatusManager = get(),
      toolManager = get(),
      processLauncher = get(),
      statisticsManager = get(),
      coroutineScope = get(),
    )
  }
  // The synchronizer takes its configurator through a plain `get()`, which is resolved by the
  // parameter type.
  single<VmOptionsSynchronizer>(createdAtStart = true) {
    VmOptionsSynchronizerImpl(toolManager = get(), configurator = get())
  }
}

/**
 * This single public entry point installs both the lazy and eager definitions together.
 */
val intellijModule = module {
  includes(lazyIntellijModule, eagerIntellijModule)
}
