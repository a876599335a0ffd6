/*
 * Declares the Koin modules that wire the gateway services together. coreGatewayModule registers
 * one protocol handler. gatewayModule registers the plugin, SSH, remote-project, log,
 * agent-distribution and configuration services. dummyGatewayModule binds six of the interfaces
 * that gatewayModule also binds to other implementations. Most entries are singletons whose
 * dependencies are resolved with get() on first lookup, so construction order follows the
 * dependency graph rather than line order. Longer definitions delegate to the top-level
 * provide/create functions, which receive the resolving Scope and the lookup's ParametersHolder;
 * the two "remote" factories need a DevEnvironmentId parameter and build a new object per lookup.
 */
package com.jetbrains.toolbox.gateway

import com.intellij.station.comms.common.api.StationServiceRequestHandler
import com.jetbrains.toolbox.AppRestartInhibitor
import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.api.core.os.LocalDesktopManager
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentStateColorPalette
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.jbclient.JBClientManager
import com.jetbrains.toolbox.jbclient.clientLink.JBClientConnectionHandleManager
import com.jetbrains.toolbox.logsDirectory
import com.jetbrains.toolbox.fleet.FleetProtocolHandler
import com.jetbrains.toolbox.gateway.config.RemoteToolboxConfigurationManager
import com.jetbrains.toolbox.gateway.config.RemoteToolboxConfigurationProvider
import com.jetbrains.toolbox.gateway.impl.CustomLaunchServiceImpl
import com.jetbrains.toolbox.gateway.impl.DialogServiceImpl
import com.jetbrains.toolbox.gateway.impl.LocalToolStateAggregator
import com.jetbrains.toolbox.gateway.impl.ToolCounterpartManagerImpl
import com.jetbrains.toolbox.gateway.impl.RawInterfacesFactoryImpl
import com.jetbrains.toolbox.gateway.log.DummyRemoteDevLogArchiveCollector
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.gateway.methods.HostConnectionMethods
import com.jetbrains.toolbox.gateway.os.LocalDesktopManagerImpl
import com.jetbrains.toolbox.gateway.pluginManagement.MarketplacePluginFetcher
import com.jetbrains.toolbox.gateway.pluginManagement.PluginManagerImpl
import com.jetbrains.toolbox.gateway.project.CachedRemoteProjectLaunchMethodUpdater
import com.jetbrains.toolbox.gateway.project.CachedRemoteProjectSource
import com.jetbrains.toolbox.gateway.project.CustomToolLaunchMethodUpdater
import com.jetbrains.toolbox.gateway.project.DummyRemoteProjectStatusAggregator
import com.jetbrains.toolbox.gateway.project.RemoteProjectCache
import com.jetbrains.toolbox.gateway.project.RemoteProjectDetector
import com.jetbrains.toolbox.gateway.project.RemoteProjectLauncher
import com.jetbrains.toolbox.gateway.project.RemoteProjectListUpdateListener
import com.jetbrains.toolbox.gateway.project.RemoteProjectLogCollector
import com.jetbrains.toolbox.gateway.project.RemoteProjectSource
import com.jetbrains.toolbox.gateway.project.RemoteProjectStatusAggregator
import com.jetbrains.toolbox.gateway.project.RemoteProjectStatusAggregatorImpl
import com.jetbrains.toolbox.gateway.project.RemoteToolLaunchMethodUpdater
import com.jetbrains.toolbox.gateway.project.toProjectEnvironmentId
import com.jetbrains.toolbox.gateway.ssh.SshAuthenticationManager
import com.jetbrains.toolbox.gateway.ssh.SshConnectionService
import com.jetbrains.toolbox.gateway.ssh.SshDiagnosticInfoCollectorFactory
import com.jetbrains.toolbox.gateway.ssh.SshExecutableLocation
import com.jetbrains.toolbox.gateway.ssh.SshOutputDumpImpl
import com.jetbrains.toolbox.gateway.ssh.SshPasswordStore
import com.jetbrains.toolbox.gateway.ssh.openssh.GatewayAskpassHandler
import com.jetbrains.toolbox.gateway.ssh.openssh.OpenSshConnectionServiceImpl
import com.jetbrains.toolbox.gateway.ssh.openssh.SshConnectionInfoPreprocessor
import com.jetbrains.toolbox.gateway.station.LogCollectionStationService
import com.jetbrains.toolbox.gateway.tool.ToolStateAggregator
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.manager.DialogManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.httpServer.BuiltInServer
import com.jetbrains.toolbox.openssh.OpenSshFactory
import com.jetbrains.toolbox.opensshAskpass.AskpassServiceStarter
import com.jetbrains.toolbox.project.Project
import com.jetbrains.toolbox.project.ProjectDetector
import com.jetbrains.toolbox.project.ProjectLauncher
import com.jetbrains.toolbox.project.ProjectLogCollector
import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.project.ProjectModelUpdater
import com.jetbrains.toolbox.project.RemoteProject
import com.jetbrains.toolbox.project.filteredBy
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.rpc.RemoteToolboxClientFactory
import com.jetbrains.toolbox.tools.LocalToolStateManager
import com.jetbrains.toolbox.tools.ToolProcessManager
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.logs.ToolLogCollector
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import com.jetbrains.toolbox.ui.EnvironmentStateColorPaletteImpl
import kotlinx.coroutines.CoroutineScope
import okio.FileSystem
import okio.Path
import org.koin.core.error.DefinitionParameterException
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.module
import org.koin.ext.getFullName
import com.jetbrains.toolbox.BackgroundTaskScheduler
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.gateway.config.EnterpriseAccountConfigurationProvider
import com.jetbrains.toolbox.gateway.config.JBAccountConfigurationProvider
import com.jetbrains.toolbox.gateway.deploy.DownloadableToolboxAgentDistributionProvider
import com.jetbrains.toolbox.gateway.deploy.JbrDistributionProvider
import com.jetbrains.toolbox.gateway.deploy.LocalSnapshotToolboxAgentDistributionProvider
import com.jetbrains.toolbox.gateway.deploy.RemoteDevLogArchiveCollectorImpl
import com.jetbrains.toolbox.gateway.impl.ClientConnectionHandler
import com.jetbrains.toolbox.gateway.impl.ClientConnectionTracker
import com.jetbrains.toolbox.gateway.impl.RemoteEventHandler
import com.jetbrains.toolbox.gateway.impl.RemoteProxyPasswordConfigurationProvider
import com.jetbrains.toolbox.gateway.impl.RemoteToolStateAggregator
import com.jetbrains.toolbox.gateway.ssh.SshExecutableLocationImpl
import com.jetbrains.toolbox.gateway.ssh.configImport.intellij.IntellijSshConfigImporter
import com.jetbrains.toolbox.gateway.ssh.configImport.intellij.IntellijSshConfigManager
import com.jetbrains.toolbox.gateway.tools.ToolHintParser
import com.jetbrains.toolbox.gateway.tools.ToolHintParserImpl
import com.jetbrains.toolbox.gateway.wrapper.IdeConnectionRequestHandler
import com.jetbrains.toolbox.gateway.wrapper.JavaPluginApiWrapperFactory
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.openssh.CommonOpenSshPathsProvider
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.station.comms.services.DiscoveryService
import com.jetbrains.toolbox.station.comms.services.StationServicesClientProvider
import kotlinx.datetime.Clock
import org.koin.core.parameter.ParametersHolder
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.StringQualifier
import org.koin.core.scope.Scope

/**
 * Registers GatewayEnableProtocolHandler under its own type and under ProtocolHandler.
 * GatewayProtocolHandler in gatewayModule also binds ProtocolHandler, so with both modules loaded
 * there are two ProtocolHandler definitions.
 */
val coreGatewayModule = module {
  single { GatewayEnableProtocolHandler(get()) } bind ProtocolHandler::class
}

/**
 * Singletons here are created lazily on their first lookup. Entries that list several get() calls
 * depend on every one of those types being defined in some loaded module, otherwise Koin fails
 * when the entry is first resolved.
 */
val gatewayModule = module {
  // Combines two ToolCounterpartManager definitions told apart by the qualifiers
  // "fleetToolManager" and "ideaToolManager". This unqualified definition is the one that
  // RawInterfacesFactoryImpl and RemoteDevLogArchiveCollectorImpl receive.
  single<ToolCounterpartManager> {
    ToolCounterpartManagerImpl(
      fleetManager = get<ToolCounterpartManager>(named("fleetToolManager")),
      ideaManager = get<ToolCounterpartManager>(named("ideaToolManager"))
    )
  }

  // The class loader is looked up by the qualifier "plugin-api-classloader", so a ClassLoader
  // definition with that name must be loaded. The other arguments are resolved by their inferred
  // parameter types.
  single<PluginManager> {
    PluginManagerImpl(
      environmentManager = get<DevEnvironmentManager>(),
      fileSystem = get(),
      javaPluginApiWrapperFactory = get(),
      wellKnownPaths = get(),
      statisticsManager = get(),
      settingsManager = get(),
      toolboxClassLoader = get(named("plugin-api-classloader")),
      marketplacePluginFetcher = get(),
      scope = get(),
      imageManager = get(),
      toolboxSettingsProvider = get(),
      snackbarManager = get(),
      i18n = get()
    )
  }

  // The arguments are positional, so the order of the five get() calls must match the constructor;
  // the trailing comments name what each resolves to.
  single<MarketplacePluginFetcher> {

    MarketplacePluginFetcher(
      get(), // downloadManager
      get(), // wellKnownPaths
      get(), // imageManager
      get(), // FileSystem
      get() // certificateManager
    )
  }

  // uiDialogsHandler resolves to the GatewayDialogHandlerImpl singleton, because that definition
  // is also bound to GatewayUiDialogsHandler.
  single<DevEnvironmentManager> {
    DevEnvironmentManagerImpl(
      uiDialogsHandler = get(),
      statisticsManager = get()
    )
  }

  // The root directory comes from the Path qualified "pluginDataDirectory", which is
  // StandardPaths.pluginDataPath further down.
  single<PluginDataDirectoryProvider> {
    PluginDataDirectoryProviderImpl(
      fileSystem = get<FileSystem>(),
      rootPluginDataDirectory = get<Path>(named("pluginDataDirectory"))
    )
  }

  // Settings are located through the PluginDataDirectoryProvider singleton, so each plugin's
  // settings sit under the same root as its data.
  single<PluginsSettingsProvider> {
    PluginsSettingsProviderImpl(
      pluginDataDirectoryProvider = get<PluginDataDirectoryProvider>(),
      fileSystem = get<FileSystem>()
    )
  }

  // Plugin secrets are kept in the shared Keychain, which SshPasswordStore and
  // RemoteProxyPasswordConfigurationProvider also use.
  single<PluginSecretStoreProvider> {
    PluginSecretStoreProviderImpl(
      keychain = get<Keychain>()
    )
  }

  // Wraps the app DialogManager and runs its work on the shared CoroutineScope.
  single<DialogService> {
    DialogServiceImpl(
      dialogManager = get<DialogManager>(),
      scope = get<CoroutineScope>(),
    )
  }

  // Has no dependencies. The single instance is shared by RemoteProjectLauncher and
  // CustomToolLaunchMethodUpdater.
  single<CustomLaunchService> {
    CustomLaunchServiceImpl()
  }

  // Positional arguments again. The I18nManager's state is passed rather than the manager itself,
  // and the log collector is the one qualified "remoteLogCollector".
  single<RawInterfacesFactory> {
      RawInterfacesFactoryImpl(
          get<HostConnectionMethods>(),
          get<AvailableToolProvider>(),
          get<FleetProtocolHandler>(),
          get<ToolCounterpartManager>(),
          get<ToolLogCollector>(named("remoteLogCollector")),
          get<I18nManager>().state,
          get<RemoteToolboxConfigurationManager>(),
          get<ToolToConnectionAssociationManager>(),
          get<RemoteDevLogArchiveCollector>(),
          get<Keychain>(),
          get<CoroutineScope>(),
          get<ImageManager>()
      )
  }
  // bind makes the one instance resolvable by the GatewayUiDialogsHandler interface as well as by
  // its concrete type.
  single { GatewayDialogHandlerImpl() }.bind(GatewayUiDialogsHandler::class)
  // Visibility is derived from the DevEnvironmentManager singleton.
  single<EnvironmentVisibilityManager> { EnvironmentVisibilityManagerImpl(get<DevEnvironmentManager>()) }
  // These lines build an SSH authentication chain. The password store on the Keychain feeds
  // SshAuthenticationManager, that feeds GatewayAskpassHandler, and OpenSshConnectionServiceImpl
  // receives both of the last two.
  single { SshPasswordStore(get<Keychain>()) }
  // The explicit bind repeats the primary type, so lookups by SshAuthenticationManager reach this
  // one instance.
  single { SshAuthenticationManager(get<DialogManager>(), get<SshPasswordStore>(), get<CoroutineScope>()) }.bind(SshAuthenticationManager::class)
  single { GatewayAskpassHandler(get<SshAuthenticationManager>()) }
  // Exposed to callers as LocalDesktopManager and built from the OS integration and URL handling
  // services.
  single { LocalDesktopManagerImpl(get<OSIntegrationManager>(), get<UrlHandler>()) } bind LocalDesktopManager::class
  // Plugins color their environments' states with the app's palette.
  single<EnvironmentStateColorPalette> { EnvironmentStateColorPaletteImpl }
  // Needs only the FileSystem; its single instance is passed into OpenSshConnectionServiceImpl.
  single { SshConnectionInfoPreprocessor(get<FileSystem>()) }
  // getOrNull passes null for the output dump if no SshOutputDumpImpl definition is loaded. In
  // this module createSshOutputDump registers it, so the same dump instance reaches both this
  // service and SshDiagnosticInfoCollectorFactory.
  single {
      OpenSshConnectionServiceImpl(
          get<SshExecutableLocation>(),
          get<SshAuthenticationManager>(),
          get<DialogManager>(),
          get<OpenSshFactory>(),
          get<AskpassServiceStarter>(),
          get<GatewayAskpassHandler>(),
          get<SshConnectionInfoPreprocessor>(),
          get<FileSystem>(),
          getOrNull<SshOutputDumpImpl>(),
          get<CoroutineScope>()
      )
  } bind SshConnectionService::class
  // The launcher needs CustomLaunchService so it can handle launch methods registered through that
  // service.
  single { RemoteProjectLauncher(get<DevEnvironmentManager>(), get<UrlHandler>(), get<CustomLaunchService>()) }.bind(ProjectLauncher::class)
  // RemoteProjectDetector is one of two ProjectDetector bindings; CachedRemoteProjectSource is
  // also bound to ProjectDetector further down.
  single { RemoteProjectDetector(get<RemoteProjectSource>()) } bind ProjectDetector::class
  // Three singletons are bound to ProjectModelUpdater: this one, CustomToolLaunchMethodUpdater and
  // CachedRemoteProjectLaunchMethodUpdater. A getAll over that type collects each of them.
  single { RemoteToolLaunchMethodUpdater(get<RemoteProjectSource>(), get<CoroutineScope>()) } bind ProjectModelUpdater::class
  // Reads from CachedRemoteProjectSource, the instance created by
  // createRemoteProjectListUpdateListener, rather than from RemoteProjectSource.
  single { CustomToolLaunchMethodUpdater(get<CachedRemoteProjectSource>(), get<CustomLaunchService>(), get<CoroutineScope>()) } bind ProjectModelUpdater::class

  // Path definitions are separated only by their qualifier, so each lookup of a Path must name
  // "pluginDataDirectory" or "log-dir".
  single<Path>(named("pluginDataDirectory")) { StandardPaths.pluginDataPath }
  // Where the log archive of an environment takes this app's own logs from: the files named toolbox*.
  single<Path>(named("log-dir")) { logsDirectory }
  // Together with "log-dir", this prefix tells RemoteDevLogArchiveCollectorImpl which of this
  // app's log files to collect.
  single<String>(named("log-prefix")) { "toolbox" }

  // The definitions that the functions below build.
  single { provideJavaPluginApiWrapperFactory(this, it) }
  // The qualifier string keeps this StationServiceRequestHandler apart from the one qualified
  // "/remoteDev/clientConnection". Both instances serve as request handlers.
  single(named("/remoteDev/collectLogs")) { provideLogCollectionStationService(this, it) } bind StationServiceRequestHandler::class
  // GatewayProtocolHandler is one of the two ProtocolHandler bindings; the other is in
  // coreGatewayModule.
  single { provideGatewayProtocolHandler(this, it) } bind ProtocolHandler::class
  // One ClientConnectionTracker is shared by HostConnectionMethods, LogCollectionStationService,
  // ClientConnectionHandler and JavaPluginApiWrapperFactory.
  single { provideClientConnectionTracker(this, it) }
  single { provideHostConnectionMethods(this, it) }
  single { createCachedRemoteProjectLaunchMethodUpdater(this, it) } bind ProjectModelUpdater::class
  single { createRemoteProjectCache(this, it) }
  single { createRemoteProjectSource(this, it) }
  single<RemoteProjectStatusAggregator> { createRemoteProjectStatusAggregatorImpl(this, it) }
  single<ToolStateAggregator> { createRemoteToolStateAggregator(this, it) }
  // The function returns CachedRemoteProjectSource, so that is the primary type. The binds make
  // the same single instance available as RemoteProjectListUpdateListener (gathered by getAll in
  // provideJavaPluginApiWrapperFactory) and as a second ProjectDetector.
  single { createRemoteProjectListUpdateListener(this, it) } binds arrayOf(RemoteProjectListUpdateListener::class, ProjectDetector::class)
  // A factory, not a single, because each lookup carries its own DevEnvironmentId and gets a new
  // ProjectManager filtered to that environment. The "remote" qualifier keeps it apart from the
  // unqualified ProjectManager that it wraps.
  factory<ProjectManager>(named("remote")) { createFilteredProjectManager(this, it) }
  // Also a factory keyed by a DevEnvironmentId parameter. A lookup without parametersOf(id) throws
  // DefinitionParameterException.
  factory<ProjectLogCollector>(named("remote")) { createRemoteProjectLogCollector(this, it) }
  single { createRemoteDevLogArchiveCollector(this, it) }
  // The named entry holds the provider chosen at startup. The unqualified entry on the next line
  // returns this same instance, so both lookups share one provider.
  single(named("defaultAgentProvider")) { createDefaultToolboxAgentDistributionProvider(this, it) }
  single { createNamedToolboxAgentDistributionProvider(this, it) }
  // Receives every RemoteToolboxConfigurationProvider; the next three lines each add one through
  // bind.
  single { createRemoteToolboxConfigurationManager(this, it) }
  single { createJbAccountConfigurationProvider(this, it) } bind RemoteToolboxConfigurationProvider::class
  single { createEnterpriseAccountConfigurationProvider(this, it) } bind RemoteToolboxConfigurationProvider::class
  single { createRemoteProxyPasswordConfigurationProvider(this, it) } bind RemoteToolboxConfigurationProvider::class
  single { createRemoteEventHandler(this, it) }
  single { createToolToConnectionAssociationManager(this, it) }
  single { createDevEnvironmentActionProvider(this, it) }
  // This handler receives requests under "/remoteDev/clientConnection", separate from the log
  // collection handler.
  single(named("/remoteDev/clientConnection")) { createClientConnectionHandler(this, it) } bind StationServiceRequestHandler::class
  single { createIntellijSshConfigImporter(this, it) }
  single { createIntellijSshConfigManager(this, it) }
  single { createJbrDistributionProvider(this, it) }
  // The "remote" qualifier is passed in so the handler can later resolve the per-environment
  // ProjectManager factory.
  single { createIdeConnectionRequestHandler(named("remote"), this, it) }
  single { createSshExecutableLocation(this, it) }
  single { createToolHintParser(this, it) }
  single { createSshOutputDump(this, it) }
  // Relies on the SshOutputDumpImpl singleton registered on the line above.
  single<SshDiagnosticInfoCollectorFactory> { createSshDiagnosticInfoCollectorFactory(this, it) }
}

// Koin registrations that bind the dummy gateway implementations; tool state is
// aggregated from the local tool state manager.
val dummyGatewayModule = module {
    // PluginManager, DevEnvironmentManager, EnvironmentVisibilityManager,
    // RemoteDevLogArchiveCollector, RemoteProjectStatusAggregator and ToolStateAggregator are all
    // bound in gatewayModule as well. Which implementation a lookup returns therefore depends on
    // which of the two modules is loaded.
    single<PluginManager> { DummyPluginManager() }
    single<DevEnvironmentManager> { DummyDevEnvironmentManager() }
    single<EnvironmentVisibilityManager> { DummyEnvironmentVisibilityManager() }
    single<RemoteDevLogArchiveCollector> { DummyRemoteDevLogArchiveCollector() }
    single<RemoteProjectStatusAggregator> { DummyRemoteProjectStatusAggregator() }
    // Unlike RemoteToolStateAggregator, this aggregator receives only the LocalToolStateManager,
    // with no DevEnvironmentManager or CoroutineScope.
    single<ToolStateAggregator> { LocalToolStateAggregator(get<LocalToolStateManager>()) }
}

// Koin definition functions that assemble gateway services from the dependencies
// resolved in a scope.

internal fun provideJavaPluginApiWrapperFactory(scope: Scope, it: ParametersHolder): JavaPluginApiWrapperFactory {
    // Most arguments are singletons. RemoteProjectListUpdateListener and
    // DevEnvironmentActionProvider are gathered with getAll, so the factory gets a list of every
    // instance bound to each type, currently the CachedRemoteProjectSource and
    // DefaultDevEnvironmentActionProvider. The parameters holder is ignored.
    return JavaPluginApiWrapperFactory(
        scope.get<RemoteToolboxClientFactory>(),
        scope.get<PluginsSettingsProvider>(),
        scope.get<RawInterfacesFactory>(),
        scope.get<PluginSecretStoreProvider>(),
        scope.get<PluginDataDirectoryProvider>(),
        scope.get<WindowManager>(),
        scope.get<RemoteDevLogArchiveCollector>(),
        scope.getAll<RemoteProjectListUpdateListener>(),
        scope.get<SshPasswordStore>(),
        scope.get<SshConnectionService>(),
        scope.getAll<DevEnvironmentActionProvider>(),
        scope.get<CoroutineScope>(),
        scope.get<StatisticsManager>(),
        scope.get<JBClientConnectionHandleManager>(),
        scope.get<ToolToConnectionAssociationManager>(),
        scope.get<ClientConnectionTracker>(),
        scope.get<DialogService>(),
        scope.get<SshDiagnosticInfoCollectorFactory>()
    )
}
/**
 * The service shares the archive collector and the connection tracker with the rest of the module,
 * so the collected logs and connection state match what the other services see.
 */
internal fun provideLogCollectionStationService(scope: Scope, it: ParametersHolder): LogCollectionStationService {
    return LogCollectionStationService(
        scope.get<RemoteDevLogArchiveCollector>(),
        scope.get<ClientConnectionTracker>()
    )
}
/**
 * Resolves five singletons, including the I18n instance, and ignores the lookup parameters.
 */
internal fun provideGatewayProtocolHandler(scope: Scope, it: ParametersHolder): GatewayProtocolHandler {
    return GatewayProtocolHandler(scope.get<DevEnvironmentManager>(), scope.get<PluginManager>(), scope.get<SnackbarManager>(), scope.get<WindowManager>(), scope.get<I18n>())
}
internal fun provideClientConnectionTracker(scope: Scope, it: ParametersHolder): ClientConnectionTracker {
    // Built from the station discovery and client services plus AppRestartInhibitor. Every
    // consumer of the tracker sees this one instance.
    return ClientConnectionTracker(scope.get<DiscoveryService>(), scope.get<StationServicesClientProvider>(), scope.get<AppRestartInhibitor>())
}
internal fun provideHostConnectionMethods(scope: Scope, it: ParametersHolder): HostConnectionMethods {
    // The result is the HostConnectionMethods singleton that RawInterfacesFactoryImpl receives
    // first. Its arguments cover the built-in server, the client managers, visibility, statistics,
    // settings and the connection tracker.
    return HostConnectionMethods(
        scope.get<BuiltInServer>(),
        scope.get<JBClientConnectionHandleManager>(),
        scope.get<JBClientManager>(),
        scope.get<EnvironmentVisibilityManager>(),
        scope.get<StatisticsManager>(),
        scope.get<ClientConnectionTracker>(),
        scope.get<StationServicesClientProvider>(),
        scope.get<DiscoveryService>(),
        scope.get<SettingsManager>(),
        scope.get<CoroutineScope>()
    )
}

internal inline fun createCachedRemoteProjectLaunchMethodUpdater(scope: Scope, params: ParametersHolder): CachedRemoteProjectLaunchMethodUpdater {
  // Reads from CachedRemoteProjectSource and uses ToolHintParser, so it acts on the cached project
  // list rather than on RemoteProjectSource.
  return CachedRemoteProjectLaunchMethodUpdater(
    scope.get<DevEnvironmentManager>(),
    scope.get<CachedRemoteProjectSource>(),
    scope.get<ToolHintParser>(),
    scope.get<CoroutineScope>()
  )
}

internal inline fun createRemoteProjectCache(scope: Scope, params: ParametersHolder): RemoteProjectCache {
  // The cache file is remote_projects.json in the Toolbox cache location, reached through the
  // injected FileSystem. RemoteProjectSource is the only definition here that receives this cache.
  return RemoteProjectCache(
    scope.get<WellKnownPaths>().toolboxCacheLocation.resolve("remote_projects.json"),
    scope.get<FileSystem>()
  )
}

internal inline fun createRemoteProjectSource(scope: Scope, params: ParametersHolder): RemoteProjectSource {
  // RemoteProjectSource is shared by RemoteProjectDetector and RemoteToolLaunchMethodUpdater.
  return RemoteProjectSource(
    scope.get<DevEnvironmentManager>(),
    scope.get<RemoteProjectCache>(),
    scope.get<CoroutineScope>()
  )
}

internal inline fun createRemoteProjectStatusAggregatorImpl(scope: Scope, params: ParametersHolder): RemoteProjectStatusAggregatorImpl {
  // Project status is derived from the environments and from ToolProcessManager.
  return RemoteProjectStatusAggregatorImpl(
    scope.get<DevEnvironmentManager>(),
    scope.get<ToolProcessManager>(),
    scope.get<CoroutineScope>()
  )
}

internal inline fun createRemoteToolStateAggregator(scope: Scope, params: ParametersHolder): RemoteToolStateAggregator {
  // Combines environment state with the LocalToolStateManager; dummyGatewayModule uses that
  // manager on its own.
  return RemoteToolStateAggregator(
    scope.get<DevEnvironmentManager>(),
    scope.get<LocalToolStateManager>(),
    scope.get<CoroutineScope>()
  )
}

internal inline fun createRemoteProjectListUpdateListener(scope: Scope, params: ParametersHolder): CachedRemoteProjectSource {
  // Needs only the environment manager and a scope, with no RemoteProjectCache, unlike
  // RemoteProjectSource.
  return CachedRemoteProjectSource(
    scope.get<DevEnvironmentManager>(),
    scope.get<CoroutineScope>()
  )
}

/**
 * Any Project that is not a RemoteProject returns false, so local projects never pass. The smart
 * cast after the is check allows environmentId to be read. For example, a RemoteProject with id A
 * matches A and not B.
 */
private fun isProjectOfEnvironment(environmentId: RemoteProject.EnvironmentId, it: Project): Boolean {
  return it is RemoteProject && it.environmentId == environmentId
}

// Project manager limited to the projects of the environment passed as a parameter
internal inline fun createFilteredProjectManager(scope: Scope, params: ParametersHolder): ProjectManager {
  // The id is looked up by type in the lookup parameters. A lookup of the "remote" ProjectManager
  // without parametersOf(id) reaches the throw instead of building an unfiltered manager.
  val devEnvironmentId = params.getOrNull<DevEnvironmentId>(DevEnvironmentId::class) ?: throw DefinitionParameterException("No value found for type '${DevEnvironmentId::class.getFullName()}'")
  // Project entries carry RemoteProject.EnvironmentId, so the dev environment id is converted
  // before comparing.
  val environmentId = devEnvironmentId.toProjectEnvironmentId()
  // The unqualified ProjectManager is resolved, not the "remote" factory itself, so building this
  // view does not recurse into its own definition.
  val projectManager = scope.get<ProjectManager>()
  // The filter is the predicate above. If the base manager holds a local project, a project of
  // environment A and one of environment B, the view built for A keeps only the A project.
  return projectManager.filteredBy { isProjectOfEnvironment(environmentId, it) }
}

internal inline fun createRemoteProjectLogCollector(scope: Scope, params: ParametersHolder): ProjectLogCollector {
  // Throws DefinitionParameterException when no DevEnvironmentId is passed. It is given the
  // unqualified ProjectManager, which is not filtered.
  return RemoteProjectLogCollector(
    params.getOrNull<DevEnvironmentId>(DevEnvironmentId::class) ?: throw DefinitionParameterException("No value found for type '${DevEnvironmentId::class.getFullName()}'"),
    scope.get<ProjectManager>(),
    scope.get<RemoteDevLogArchiveCollector>(),
    scope.get<CoroutineScope>()
  )
}

internal inline fun createRemoteDevLogArchiveCollector(scope: Scope, params: ParametersHolder): RemoteDevLogArchiveCollector {
  // The log directory and prefix come from the qualified Path "log-dir" and String "log-prefix",
  // so this app's own toolbox* log files can be added next to the remote tool logs collected by
  // "remoteLogCollector".
  return RemoteDevLogArchiveCollectorImpl(
    scope.get<FileSystem>(),
    scope.get<ToolCounterpartManager>(),
    scope.get<ToolLogCollector>(named("remoteLogCollector")),
    scope.get<DevEnvironmentManager>(),
    scope.get<OSIntegrationManager>(),
    scope.get<Path>(named("log-dir")),
    scope.get<String>(named("log-prefix")),
    scope.get<FileUtils>()
  )
}

internal inline fun createDefaultToolboxAgentDistributionProvider(scope: Scope, params: ParametersHolder): ToolboxAgentDistributionProvider {
  // Snapshot builds, and a start that names a locally built agent archive, read the agent
  // distribution from the local file system. Release builds download it and report through snackbars.
  if (Build.isSNAPSHOT || !System.getProperty("toolbox.local.agent.path").isNullOrBlank()) {
    // The property check uses isNullOrBlank, so a property that is unset, empty or whitespace-only
    // leaves a release build on the download branch.
    return LocalSnapshotToolboxAgentDistributionProvider(scope.get<FileSystem>())
  } else {
    // Downloads go through DownloadManager, and progress or errors are reported through
    // SnackbarManager.
    return DownloadableToolboxAgentDistributionProvider(scope.get<DownloadManager>(), scope.get<SnackbarManager>())
  }
}

internal inline fun createNamedToolboxAgentDistributionProvider(scope: Scope, params: ParametersHolder): ToolboxAgentDistributionProvider {
  // Returns the named default instance, so the unqualified ToolboxAgentDistributionProvider and
  // the one qualified "defaultAgentProvider" are the same object.
  return scope.get<ToolboxAgentDistributionProvider>(named("defaultAgentProvider"))
}

internal inline fun createRemoteToolboxConfigurationManager(scope: Scope, params: ParametersHolder): RemoteToolboxConfigurationManager {
  // getAll gathers every definition bound to RemoteToolboxConfigurationProvider, here the JB
  // account, enterprise account and proxy password providers.
  return RemoteToolboxConfigurationManager(scope.getAll<RemoteToolboxConfigurationProvider>())
}

// Koin definition bodies that build gateway services and their dependencies from the scope.

internal fun createJbAccountConfigurationProvider(scope: Scope, params: ParametersHolder): JBAccountConfigurationProvider =
    JBAccountConfigurationProvider(scope.get<JetBrainsAccountProvider>())

/**
 * Combines settings, the enterprise account provider and the enterprise configuration manager into
 * one configuration provider.
 */
internal fun createEnterpriseAccountConfigurationProvider(
    scope: Scope,
    params: ParametersHolder
): EnterpriseAccountConfigurationProvider {
    // Takes part in the configuration only because its definition binds
    // RemoteToolboxConfigurationProvider.
    return EnterpriseAccountConfigurationProvider(scope.get<SettingsManager>(), scope.get<ToolboxEnterpriseAccountProvider>(), scope.get<EnterpriseConfigManager>())
}

/**
 * Built on the shared Keychain, which also holds the SSH and plugin secrets.
 */
internal fun createRemoteProxyPasswordConfigurationProvider(
    scope: Scope,
    params: ParametersHolder
): RemoteProxyPasswordConfigurationProvider =
    RemoteProxyPasswordConfigurationProvider(scope.get<Keychain>())

/**
 * Builds the handler from the notification, snackbar and URL handling services; the parameters are
 * ignored.
 */
internal fun createRemoteEventHandler(scope: Scope, params: ParametersHolder): RemoteEventHandler {
    return RemoteEventHandler(scope.get<Notifications>(), scope.get<SnackbarManager>(), scope.get<UrlHandler>())
}

/**
 * Has no dependencies, but as a single it is the one instance that RawInterfacesFactoryImpl and
 * JavaPluginApiWrapperFactory both receive.
 */
internal fun createToolToConnectionAssociationManager(
    scope: Scope,
    params: ParametersHolder
): ToolToConnectionAssociationManager = ToolToConnectionAssociationManager()

/**
 * Returns the default action provider; provideJavaPluginApiWrapperFactory collects it through
 * getAll<DevEnvironmentActionProvider>.
 */
internal fun createDevEnvironmentActionProvider(scope: Scope, params: ParametersHolder): DevEnvironmentActionProvider {
    return DefaultDevEnvironmentActionProvider(scope.get<RemoteDevLogArchiveCollector>(), scope.get<UIGlobalState>())
}

internal fun createClientConnectionHandler(scope: Scope, params: ParametersHolder): ClientConnectionHandler {
    // Shares the ClientConnectionTracker and SshAuthenticationManager singletons with the rest of
    // the module.
    return ClientConnectionHandler(
        scope.get<DevEnvironmentManager>(),
        scope.get<ClientConnectionTracker>(),
        scope.get<SshAuthenticationManager>(),
        scope.get<WindowManager>(),
        scope.get<UIGlobalState>(),
        scope.get<I18nManager>(),
        scope.get<CoroutineScope>()
    )
}

/**
 * Needs only the FileSystem.
 */
internal fun createIntellijSshConfigImporter(scope: Scope, params: ParametersHolder): IntellijSshConfigImporter =
    IntellijSshConfigImporter(scope.get<FileSystem>())

/**
 * The manager receives the importer singleton from the definition above together with ToolManager.
 */
internal fun createIntellijSshConfigManager(scope: Scope, params: ParametersHolder): IntellijSshConfigManager {
    return IntellijSshConfigManager(scope.get<ToolManager>(), scope.get<IntellijSshConfigImporter>())
}

/**
 * Has no dependencies.
 */
internal fun createJbrDistributionProvider(scope: Scope, params: ParametersHolder): JbrDistributionProvider =
    JbrDistributionProvider()

/**
 * The lambda captures scope and remote, so the ProjectManager is not resolved when the handler is
 * built. Each later call with an id resolves the "remote" factory with parametersOf(id) and gets a
 * new ProjectManager filtered to that environment.
 */
internal fun createIdeConnectionRequestHandler(
    remote: StringQualifier,
    scope: Scope,
    params: ParametersHolder
): IdeConnectionRequestHandler {
    // Resolves the remote project manager for the given dev environment.
    val projectManagerFactory = { id: DevEnvironmentId ->
        scope.get<ProjectManager>(remote) { parametersOf(id) }
    }
    // The handler receives the factory function rather than a ProjectManager, because the
    // environment id is known only when a request arrives.
    return IdeConnectionRequestHandler(scope.get<ToolHintParser>(), scope.get<DevEnvironmentManager>(), projectManagerFactory, scope.get<CoroutineScope>())
}

internal fun createSshExecutableLocation(scope: Scope, params: ParametersHolder): SshExecutableLocation {
    // The SSH executable location is taken from SettingsManager together with the common OpenSSH
    // paths provider.
    return SshExecutableLocationImpl(scope.get<SettingsManager>(), scope.get<CommonOpenSshPathsProvider>())
}

/**
 * Has no dependencies.
 */
internal fun createToolHintParser(scope: Scope, params: ParametersHolder): ToolHintParser =
    ToolHintParserImpl()

internal fun createSshOutputDump(scope: Scope, params: ParametersHolder): SshOutputDumpImpl {
    // Takes a Clock and a BackgroundTaskScheduler along with the FileSystem and scope. Both
    // OpenSshConnectionServiceImpl and SshDiagnosticInfoCollectorFactory receive this single
    // instance.
    return SshOutputDumpImpl(scope.get<FileSystem>(), scope.get<BackgroundTaskScheduler>(), scope.get<Clock>(), scope.get<CoroutineScope>())
}

internal fun createSshDiagnosticInfoCollectorFactory(
    scope: Scope,
    params: ParametersHolder
): SshDiagnosticInfoCollectorFactory {
    // The factory reads from the same SshOutputDumpImpl singleton that
    // OpenSshConnectionServiceImpl receives.
    return SshDiagnosticInfoCollectorFactory(scope.get<SshOutputDumpImpl>(), scope.get<FileSystem>())
}
