/*
 * Declares the Koin dependency-injection wiring for the enterprise feature. Each definition tells
 * Koin how to build one enterprise component from others that it resolves by type or by a named
 * qualifier. lazyEnterpriseModule holds definitions that are built on first request.
 * eagerEnterpriseModule holds three singletons that are built when Koin starts, and
 * enterpriseModule includes both. Extra bind/binds types let consumers collect implementations
 * with getAll, such as every ProtocolHandler, CustomHeaderContributor,
 * EnterpriseForcedSettingsChecker or EnterpriseCacheManager. File locations are named Path
 * singletons derived from WellKnownPaths, and several singletons are built by the private Scope
 * extension functions at the end.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.ApplicationsRefreshStep
import com.jetbrains.toolbox.ExecutablePathProvider
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.enterprise.cache.EnterpriseCacheManager
import com.jetbrains.toolbox.enterprise.cache.EnterpriseCacheManagerFactory
import com.jetbrains.toolbox.enterprise.cache.EnterpriseCacheManagerFactoryImpl
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseCleanupToolConfigurator
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseToolConfigurator
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseToolsReconfigurator
import com.jetbrains.toolbox.enterprise.configuration.steps.EnterpriseToolConfigurationStep
import com.jetbrains.toolbox.enterprise.configuration.steps.EnterpriseToolConfigurationStepsFactory
import com.jetbrains.toolbox.enterprise.configuration.steps.VSCodeConfigurator
import com.jetbrains.toolbox.enterprise.configuration.steps.cleanup.EnterpriseDisabledPluginsCleanupStep
import com.jetbrains.toolbox.enterprise.configuration.steps.cleanup.EnterpriseRequiredPluginsCleanupStep
import com.jetbrains.toolbox.enterprise.configuration.steps.cleanup.EnterpriseVmOptionsCleanupStep
import com.jetbrains.toolbox.enterprise.feed.EnterpriseFeedFilterProvider
import com.jetbrains.toolbox.enterprise.feed.EnterpriseFeedFilterProviderCache
import com.jetbrains.toolbox.enterprise.fleet.EnterpriseFleetInfoFileEditor
import com.jetbrains.toolbox.enterprise.fleet.EnterpriseFleetInfoFileManager
import com.jetbrains.toolbox.enterprise.installCommand.JoinCwmInTbeCommandHandlerImpl
import com.jetbrains.toolbox.enterprise.installCommand.JoinPublicCwmCommandHandlerImpl
import com.jetbrains.toolbox.enterprise.installCommand.JoinTbeCommandHandlerImpl
import com.jetbrains.toolbox.enterprise.machineConfig.EnterpriseMachineConfigDownloader
import com.jetbrains.toolbox.enterprise.machineConfig.EnterpriseMachineConfigRefresher
import com.jetbrains.toolbox.enterprise.machineConfig.EnterpriseMachineConfigStorage
import com.jetbrains.toolbox.enterprise.notifications.EnterpriseIntelliJToolLoadedPluginsClient
import com.jetbrains.toolbox.enterprise.notifications.EnterpriseIntelliJToolRestartNotifier
import com.jetbrains.toolbox.enterprise.notifications.EnterpriseRestartNotificationPayloadComposer
import com.jetbrains.toolbox.enterprise.notifications.HttpUtilsConnector
import com.jetbrains.toolbox.enterprise.plugins.EnterpriseInstallPluginProtocolHandler
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginChannelDetector
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginChannelDetectorImpl
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginDownloadUrlResolver
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginETagFetcher
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginETagProvider
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginInstallationManager
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginInstallationManagerImpl
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginInstaller
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginSubscriptionsCleaner
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginSubscriptionsImporter
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginSubscriptionsPathResolver
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginVerifier
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginsBatchLoader
import com.jetbrains.toolbox.enterprise.plugins.EnterpriseRequiredPluginsManager
import com.jetbrains.toolbox.enterprise.plugins.disabled.EnterpriseDisabledPluginsChangesCalculator
import com.jetbrains.toolbox.enterprise.plugins.disabled.EnterpriseDisabledPluginsManager
import com.jetbrains.toolbox.enterprise.rest.AutoInstalledToolV2
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolOptionsProvider
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolOptionsProviderImpl
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolboxSupportedVersionProvider
import com.jetbrains.toolbox.enterprise.rest.ServiceV2
import com.jetbrains.toolbox.enterprise.settings.EnterpriseForcedSettingsChecker
import com.jetbrains.toolbox.enterprise.settings.EnterpriseResetSettingsHandler
import com.jetbrains.toolbox.enterprise.settings.EnterpriseSettingsController
import com.jetbrains.toolbox.enterprise.settings.EnterpriseSettingsRefresher
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolForcedSettingsChecker
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.enterprise.settings.service.EnterpriseServiceCache
import com.jetbrains.toolbox.enterprise.settings.toolbox.EnterpriseToolboxForcedSettingsChecker
import com.jetbrains.toolbox.enterprise.settings.toolbox.EnterpriseToolboxSettingsManager
import com.jetbrains.toolbox.enterprise.settings.toolbox.EnterpriseToolboxSettingsManagerImpl
import com.jetbrains.toolbox.enterprise.settings.toolbox.EnterpriseToolboxSettingsStorage
import com.jetbrains.toolbox.enterprise.tools.EnterpriseAutoInstalledToolsCache
import com.jetbrains.toolbox.enterprise.tools.EnterpriseToolInstaller
import com.jetbrains.toolbox.enterprise.vmoptions.CustomVmOptionHandlingStrategy
import com.jetbrains.toolbox.enterprise.vmoptions.EnterprisePredefinedVmOptionsProvider
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsChangesCalculator
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsManager
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsPreprocessor
import com.jetbrains.toolbox.enterprise.vmoptions.XmxNotLessThanVmOptionHandlingStrategy
import com.jetbrains.toolbox.feed.FeedFilter
import com.jetbrains.toolbox.feed.FeedFilterProvider
import com.jetbrains.toolbox.feed.ToolFilter
import com.jetbrains.toolbox.fus.FusAssistantProvider
import com.jetbrains.toolbox.fus.IDESMetrics
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.installCommands.JoinCwmInTbeCommandHandler
import com.jetbrains.toolbox.installCommands.JoinPublicCwmCommandHandler
import com.jetbrains.toolbox.installCommands.JoinTbeCommandHandler
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.intellij.IntelliJLocalAddressInfoProvider
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.intellij.notifications.IntelliJResponseManager
import com.jetbrains.toolbox.intellij.plugins.IntelliJPluginVerifier
import com.jetbrains.toolbox.intellij.plugins.IntellijPluginVersionDetector
import com.jetbrains.toolbox.intellij.plugins.ToolDisabledPluginsManager
import com.jetbrains.toolbox.intellij.plugins.ToolPluginDownloader
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.manager.CacheManagerFactory
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.ToolboxVersionUpdateDialogPresenter
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.manager.tool.ToolManagerProvider
import com.jetbrains.toolbox.network.BasicDownloadManager
import com.jetbrains.toolbox.network.CustomHeaderContributor
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.UntrustedCertificateHandler
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.settings.LockedSettingsContributor
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.LaunchRestrictionManager
import com.jetbrains.toolbox.tools.ToolRunningStatusChecker
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.model.ResetToolSettingsHandler
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolInstaller
import com.jetbrains.toolbox.tools.model.ToolReconfigurator
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.datetime.Clock
import kotlinx.serialization.builtins.ListSerializer
import okio.FileSystem
import okio.Path
import org.koin.core.module.Module
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.module

private val enterpriseSerializersModule = module {

    // A factory, unlike single, builds a new EnterpriseExtensionRegistrar on every request.
    // Binding it to ExtensionRegistrar lets it appear in lookups made by that interface type.
    factory { EnterpriseExtensionRegistrar() } bind ExtensionRegistrar::class
}

/**
 * With createdAtStart = false, each single here is created only when something first asks for it,
 * and Koin then reuses that one instance for later requests.
 */
val lazyEnterpriseModule = module(createdAtStart = false) {
    includes(enterpriseSerializersModule)

    single<ToolboxEnterpriseAccountProvider> {
        val accountManager: AccountManager = get()
        // Koin stores whatever the enterprise property returns on this first resolution, so later
        // lookups get that same object and do not read the property again.
        return@single accountManager.enterprise
    }

    single<EnterpriseMachineConfigDownloader> {
        val downloadManager: DownloadManager = get()

        EnterpriseMachineConfigDownloader(downloadManager)
    }

    single<EnterpriseMachineConfigRefresher> {
        val enterpriseConfigManager: EnterpriseConfigManager = get()
        val downloader: EnterpriseMachineConfigDownloader = get()
        val storage: EnterpriseMachineConfigStorage = get()

        EnterpriseMachineConfigRefresher(enterpriseConfigManager, downloader, storage)
    }

    single<EnterpriseMachineConfigStorage> {
        // These two paths are looked up by the TbeConfigType qualifiers, not by name. Their
        // definitions at the end of this module put ADMIN under toolboxSystemDataLocation and USER
        // under toolboxDataLocation.
        val adminConfigRootPath = get<Path>(TbeConfigType.ADMIN)
        val userConfigRootPath = get<Path>(TbeConfigType.USER)
        val fileSystem = get<FileSystem>()

        EnterpriseMachineConfigStorage(adminConfigRootPath, userConfigRootPath, fileSystem)
    }

    single<EnterpriseConfigManager> {
        val enterpriseMachineConfigStorage: EnterpriseMachineConfigStorage = get()

        // The config manager depends on the storage, so asking for it first builds
        // EnterpriseMachineConfigStorage and the two TbeConfigType paths.
        EnterpriseConfigManagerImpl(enterpriseMachineConfigStorage, get<CoroutineScope>())
    }

    // Registered under its concrete class and, through binds, as EnterpriseInvitationManager and
    // ProtocolHandler. Because it is a single, all three lookups return the same instance.
    single<EnterpriseInvitationManagerImpl> {
        val enterpriseConfigManager: EnterpriseConfigManager = get()
        val downloader: EnterpriseMachineConfigDownloader = get()
        val notificationsManager: Notifications = get()
        val untrustedCertificateHandler: UntrustedCertificateHandler = get()
        val uiGlobalState: UIGlobalState = get()
        val windowManager: WindowManager = get()
        val snackbarManager: SnackbarManager = get()

        EnterpriseInvitationManagerImpl(
            enterpriseConfigManager,
            downloader,
            notificationsManager,
            untrustedCertificateHandler,
            uiGlobalState,
            windowManager,
            snackbarManager,
            get<I18n>()
        )
    } binds arrayOf(EnterpriseInvitationManager::class, ProtocolHandler::class)

    // The bind adds this handler to the ProtocolHandler set. In this module that set also receives
    // the invitation manager and the reauthentication handler.
    single<EnterpriseInstallPluginProtocolHandler> {
        val toolManager: ToolManager = get()
        val toolProvider: AvailableToolProvider = get()
        val accountProvider: ToolboxEnterpriseAccountProvider = get()
        val enterpriseConfigManager: EnterpriseConfigManager = get()
        val pluginInstallationManager: EnterprisePluginInstallationManager = get()
        val enterprisePluginDownloadUrlResolver: EnterprisePluginDownloadUrlResolver = get()
        val restarter: EnterpriseIntelliJToolRestarter = get()
        val processLauncher: ProcessLauncher = get()

        EnterpriseInstallPluginProtocolHandler(
            toolManager,
            toolProvider,
            accountProvider,
            enterpriseConfigManager,
            pluginInstallationManager,
            enterprisePluginDownloadUrlResolver,
            restarter,
            processLauncher
        )
    } bind ProtocolHandler::class

    single<EnterpriseReauthenticationProtocolHandler> {
        val accountManager: AccountManager = get()
        val enterpriseConfigManager: EnterpriseConfigManager = get()
        val urlHandler: UrlHandler = get()
        // This handler gets the UrlHandler from the container and is added to the ProtocolHandler
        // set as well.
        EnterpriseReauthenticationProtocolHandler(
            accountManager,
            enterpriseConfigManager,
            urlHandler
        )
    } bind ProtocolHandler::class

    ////////////////////////
    // Authentication
    ////////////////////////

    single<EnterpriseIntelliJAuthManager> {
        // Both EnterpriseConfigManager arguments resolve to the same singleton. getAll passes
        // every registered CustomHeaderContributor, including the enterprise contributor declared
        // further down in this module.
        EnterpriseIntelliJAuthManagerImpl(
            get<AccountManager>(),
            get<EnterpriseConfigManager>(),
            get<DownloadManager>(),
            get<SettingsManager>(),
            get<EnterpriseConfigManager>(),
            get<IntelliJResponseManager>(),
            getAll<CustomHeaderContributor>(),
            get<Clock>()
        )
    }

    ////////////////////////
    // Reset settings
    ////////////////////////

    single {
        // Bound to ResetToolSettingsHandler so that settings-reset lookups by that interface
        // include the enterprise handler. The handler combines the disabled-plugins manager, the
        // tool configurator and the subscriptions cleaner.
        EnterpriseResetSettingsHandler(
            get<EnterpriseDisabledPluginsManager>(),
            get<EnterpriseToolConfigurator>(),
            get<EnterprisePluginSubscriptionsCleaner>()
        )
    } bind ResetToolSettingsHandler::class

    ////////////////////////
    // Network
    ////////////////////////

    single {
        // The bind to CustomHeaderContributor is what puts this object into the getAll list that
        // the IntelliJ auth manager receives.
        EnterpriseCustomHeaderContributor(get<EnterpriseConfigManager>())
    } bind CustomHeaderContributor::class

    ////////////////////////
    // VM options overriding
    ////////////////////////

    single {
        EnterprisePredefinedVmOptionsProvider(get<ExecutablePathProvider>())
    }

    single {
        // The preprocessor comes from createEnterpriseVmOptionsPreprocessor. That function gathers
        // every CustomVmOptionHandlingStrategy, among them the Xmx strategy registered in this
        // module.
        EnterpriseVmOptionsChangesCalculator(
            get<VmOptionsManager>(),
            get<EnterprisePredefinedVmOptionsProvider>(),
            get<EnterpriseVmOptionsPreprocessor>()
        )
    }

    single {
        // Shares the single VmOptionsManager and EnterprisePredefinedVmOptionsProvider instances
        // with the changes calculator above.
        EnterpriseVmOptionsManager(
            get<VmOptionsManager>(),
            get<EnterprisePredefinedVmOptionsProvider>()
        )
    }

    ////////////////////////
    // Disabled Plugins Management
    ////////////////////////

    single {
        // getAll hands over the full list of ToolDisabledPluginsManager registrations rather than
        // one instance.
        EnterpriseDisabledPluginsChangesCalculator(getAll<ToolDisabledPluginsManager>())
    }

    single {
        // Receives the same list of tool disabled-plugins managers as the calculator above.
        EnterpriseDisabledPluginsManager(getAll<ToolDisabledPluginsManager>())
    }

    ////////////////////////
    // Plugin channel detection
    ////////////////////////

    single<EnterprisePluginChannelDetector> {
        // The subscriptions path resolver is built by
        // createEnterprisePluginSubscriptionsPathResolver at the end of this file.
        EnterprisePluginChannelDetectorImpl(
            get<FileSystem>(),
            get<EnterprisePluginSubscriptionsPathResolver>()
        )
    }

    ////////////////////////
    // Required plugins
    ////////////////////////

    single {
        // The batch loader, installer and channel detector it needs are all singletons declared in
        // this module, so they are created on demand when this manager is first built.
        EnterpriseRequiredPluginsManager(
            get<FileSystem>(),
            get<IntellijDirectoriesPathResolver>(),
            get<IntellijPluginVersionDetector>(),
            get<EnterprisePluginsBatchLoader>(),
            get<EnterprisePluginInstaller>(),
            get<EnterprisePluginChannelDetector>()
        )
    }

    /**
     * Provides plugins for downloading in a single batch.
     */
    single {
        // The named downloaders are resolved once, when this singleton is created. Koin's get
        // throws if either qualifier has no definition.
        EnterprisePluginsBatchLoader(
            get<AvailableToolProvider>(),
            get<EnterpriseConfigManager>(),
            get<EnterprisePluginETagProvider>(),
            get<EnterprisePluginDownloadUrlResolver>(),
            // Downloaders registered under the "enterprise" and "vscode" qualifiers, in that order
            listOf(
                get<ToolPluginDownloader>(named("enterprise")),
                get<ToolPluginDownloader>(named("vscode"))
            ),
            get<EnterprisePluginETagFetcher>()
        )
    }

    // Positional get() calls take their types from the constructor's parameter types, so Koin
    // picks the definition by parameter type.
    single { EnterprisePluginSubscriptionsCleaner(get(), get()) }

    single<JoinTbeCommandHandler> { JoinTbeCommandHandlerImpl(get()) }
    // Four dependencies are resolved by parameter type, in constructor order.
    single<JoinCwmInTbeCommandHandler> { JoinCwmInTbeCommandHandlerImpl(get(), get(), get(), get()) }
    single<JoinPublicCwmCommandHandler> { JoinPublicCwmCommandHandlerImpl(get()) }

    // Bound to ToolRefreshHandler so that lookups of refresh handlers by that type include the VS
    // Code configurator.
    single { VSCodeConfigurator(get(), get(), get(), get()) } bind ToolRefreshHandler::class

    single {
        // The second argument uses getAll explicitly because the constructor expects the list of
        // ToolDisabledPluginsManager. The other five are single lookups by type.
        EnterpriseToolConfigurationStepsFactory(get(), getAll<ToolDisabledPluginsManager>(), get(), get(), get(), get())
    }
    single {
        // All ten constructor dependencies are resolved by type. The forced-settings checker and
        // the settings refresher each receive this same reconfigurator instance.
        EnterpriseToolsReconfigurator(get(), get(), get(), get(), get(), get(), get(), get(), get(), get())
    }
    single {
        // Bound to ToolInstaller so it joins the installers that are looked up by that interface.
        EnterprisePluginSubscriptionsImporter(get(), get(), get())
    } bind ToolInstaller::class

    single {
        // Available both as EnterpriseLicenseLimitStatusProvider and under its own class. The
        // auth-state setup and the settings refresher request the concrete class.
        EnterpriseLicenseLimitStatusManager()
    } bind EnterpriseLicenseLimitStatusProvider::class
    single<EnterpriseServerReachabilityChecker> {
        EnterpriseServerReachabilityCheckerImpl(get())
    }
    // The second argument is the "fleetInfo" path, which resolves to info.json inside the
    // enterprise directory.
    single { EnterpriseFleetInfoFileEditor(get(), get<Path>(named("fleetInfo"))) }
    // Registered only under the "enterprise" qualifier, so a lookup of IntelliJPluginVerifier
    // without that name does not resolve to this verifier.
    single<IntelliJPluginVerifier>(named("enterprise")) { EnterprisePluginVerifier(get(), get(), get()) }

    // Koin definitions for the enterprise feature: clients, configurators, metrics,
    // tool terminators and the files kept in the enterprise data directory.
    // This client needs HttpUtilsConnector, which is declared just below. Koin resolves
    // dependencies when an instance is first requested, so the order of declarations here does not
    // matter.
    single<EnterpriseIntelliJToolLoadedPluginsClient> {
        EnterpriseIntelliJToolLoadedPluginsClient(
            intellijAddressParser = get<IntelliJLocalAddressInfoProvider>(),
            httpUtilsConnector = get<HttpUtilsConnector>(),
            toolRunningStatusChecker = get<ToolRunningStatusChecker>()
        )
    }
    // Fetches ETags through the shared DownloadManager. The batch loader above is handed this
    // instance.
    single<EnterprisePluginETagFetcher> {
        EnterprisePluginETagFetcher(get<DownloadManager>())
    }
    single<HttpUtilsConnector> {
        HttpUtilsConnector(
            intelliJResponseManager = get<IntelliJResponseManager>()
        )
    }
    // Wraps the general CacheManagerFactory. Every enterprise cache in this module is created
    // through this factory.
    single<EnterpriseCacheManagerFactory> {
        EnterpriseCacheManagerFactoryImpl(
            cacheManagerFactory = get<CacheManagerFactory>()
        )
    }
    // Also bound to ToolConfigurator. Its IDESMetrics argument resolves to the IDESMetricsImpl
    // single declared below.
    single<EnterpriseToolConfigurator> {
        EnterpriseToolConfigurator(
            accountManager = get<AccountManager>(),
            enterpriseConfigManager = get<EnterpriseConfigManager>(),
            enterpriseToolOptionsProvider = get<EnterpriseToolOptionsProvider>(),
            enterpriseToolConfigurationStepsFactory = get<EnterpriseToolConfigurationStepsFactory>(),
            enterpriseRequiredPluginsManager = get<EnterpriseRequiredPluginsManager>(),
            enterpriseVmOptionsChangesCalculator = get<EnterpriseVmOptionsChangesCalculator>(),
            enterpriseDisabledPluginsChangesCalculator = get<EnterpriseDisabledPluginsChangesCalculator>(),
            launchRestrictionManager = get<LaunchRestrictionManager>(),
            toolManagerProvider = get<ToolManagerProvider>(),
            idesMetrics = get<IDESMetrics>(),
        )
    } bind ToolConfigurator::class
    // The three cleanup steps are placed in the list in the order written, and the list is built
    // once. This step resolves a single ToolDisabledPluginsManager with get, whereas the
    // calculators above take the full list through getAll.
    single<ToolReconfigurator>(named("cleanupToolConfigurator")) {
        EnterpriseCleanupToolConfigurator(
            steps = listOf<EnterpriseToolConfigurationStep>(
                EnterpriseDisabledPluginsCleanupStep(
                    toolDisabledPluginsManager = get<ToolDisabledPluginsManager>(),
                ),
                EnterpriseRequiredPluginsCleanupStep(
                    fileSystem = get<FileSystem>(),
                    intellijDirectoriesPathResolver = get<IntellijDirectoriesPathResolver>(),
                ),
                EnterpriseVmOptionsCleanupStep(
                    vmOptionsManager = get<VmOptionsManager>(),
                    enterprisePredefinedVmOptionsProvider = get<EnterprisePredefinedVmOptionsProvider>()
                ),
            )
        )
    }
    // Takes BasicDownloadManager, while most other network users here take DownloadManager. The
    // bind makes it the answer to IDESMetrics lookups.
    single<IDESMetricsImpl> {
        IDESMetricsImpl(
            enterpriseConfigManager = get<EnterpriseConfigManager>(),
            downloadManager = get<BasicDownloadManager>(),
            coroutineScope = get<CoroutineScope>(),
        )
    } bind IDESMetrics::class

    single<EnterpriseToolTerminatorFactory> {
        // Each call to createToolTerminator builds a new EnterpriseToolTerminator for the updates
        // it is given. The get calls inside run on every call, against the scope of this
        // definition, and return the same singleton dependencies each time.
        object : EnterpriseToolTerminatorFactory {
            override fun createToolTerminator(updates: EnterpriseToolUpdates): EnterpriseToolTerminator {
                return EnterpriseToolTerminator(
                    enterpriseIntelliJToolRestarter = get<EnterpriseIntelliJToolRestarter>(),
                    toolManager = get<ToolManager>(),
                    processLauncher = get<ProcessLauncher>(),
                    coroutineScope = get<CoroutineScope>(),
                    updates = updates,
                )
            }
        }
    }

    single<Path>(named("enterpriseDirectory")) {
        // Root of the enterprise data files. If toolboxDataLocation is D, this is D/enterprise,
        // and the paths below become, for example, D/enterprise/feed-filter.json.
        get<WellKnownPaths>().toolboxDataLocation.resolve("enterprise")
    }
    single<Path>(named("autoInstalledToolsCache")) {
        // Backing file for EnterpriseAutoInstalledToolsCache, created in
        // createEnterpriseAutoInstalledToolsCache.
        get<Path>(named("enterpriseDirectory")).resolve("auto-installed-tools.json")
    }
    single<Path>(named("feedFilterCache")) {
        get<Path>(named("enterpriseDirectory")).resolve("feed-filter.json")
    }
    single<Path>(named("toolboxSettingsStorage")) {
        // Used by createEnterpriseToolboxSettingsStorage as the file of the toolbox settings
        // storage.
        get<Path>(named("enterpriseDirectory")).resolve("toolbox-settings.json")
    }
    single<Path>(named("fleetInfo")) {
        get<Path>(named("enterpriseDirectory")).resolve("info.json")
    }
    single<Path>(named("enterpriseServices")) {
        // Backing file for EnterpriseServiceCache, which stores a JSON list of ServiceV2.
        get<Path>(named("enterpriseDirectory")).resolve("services.json")
    }

    single<EnterprisePluginInstallationManager> {
        // toolPluginDownloader takes whatever getAll resolves for ToolPluginDownloader. The batch
        // loader, by contrast, names its two downloaders explicitly.
        EnterprisePluginInstallationManagerImpl(
            fileSystem = get(),
            enterpriseConfigManager = get(),
            enterprisePluginETagProvider = get(),
            toolPluginDownloader = getAll(),
            enterprisePluginInstaller = get()
        )
    }

    single<EnterpriseToolOptionsProvider> {
        EnterpriseToolOptionsProviderImpl(
            downloadManager = get(),
            configManager = get(),
        )
    }

    single {
        // Bound to FeedFilterProvider so it serves lookups made by that interface.
        EnterpriseFeedFilterProvider(get(), get(), get(), get())
    } bind FeedFilterProvider::class

    single {
        val cacheManagerFactory = get<EnterpriseCacheManagerFactory>()
        // Default FeedFilter handed to the cache factory, with two empty ToolFilter maps, an empty
        // list and true as its fourth argument.
        val defaultData = FeedFilter(ToolFilter(emptyMap()), ToolFilter(emptyMap()), emptyList(), true)
        val caching = cacheManagerFactory.create(get<Path>(named("feedFilterCache")), FeedFilter.serializer(), defaultData)
        // Bound to EnterpriseCacheManager like the service and auto-installed tools caches. That
        // binding puts all three into the enterpriseCaches list that
        // EnterpriseOnAuthStateChangeSetup receives.
        EnterpriseFeedFilterProviderCache(caching)
    } bind EnterpriseCacheManager::class

    single<EnterprisePluginETagProvider> {
        EnterprisePluginETagProvider(
            fileSystem = get(),
            intellijDirectoriesPathResolver = get()
        )
    }

    single<EnterprisePluginInstaller> {
        // pluginInstallers is the complete getAll list for the constructor's element type,
        // resolved when this singleton is first built.
        EnterprisePluginInstaller(
            pluginInstallers = getAll(),
            notificationManager = get()
        )
    }

    single<EnterprisePluginDownloadUrlResolver> {
        EnterprisePluginDownloadUrlResolver()
    }

    single<EnterpriseNotificationManager> {
        EnterpriseNotificationManager(
            clock = get()
        )
    }

    single<EnterpriseRestartNotificationPayloadComposer> {
        EnterpriseRestartNotificationPayloadComposer(
            i18n = get()
        )
    }

    single<EnterpriseIntelliJToolRestartNotifier> {
        // The address provider, HTTP connector and running-status checker resolve to the same
        // singletons that the loaded-plugins client received.
        EnterpriseIntelliJToolRestartNotifier(
            intellijAddressParser = get(),
            httpUtilsConnector = get(),
            toolRunningStatusChecker = get(),
            notificationPayloadComposer = get()
        )
    }

    single<EnterpriseIntelliJToolRestarter> {
        // Both the install-plugin protocol handler and each tool terminator receive this restarter
        // instance.
        EnterpriseIntelliJToolRestarter(
            enterpriseIntelliJToolRestartNotifier = get(),
            processes = get(),
            processLauncher = get()
        )
    }

    single<EnterpriseSettingsControlIntervalsProvider> {
        // The intervals come from EnterpriseToolboxSettingsProvider, which resolves to the
        // EnterpriseToolboxSettingsManagerImpl single.
        EnterpriseSettingsControlIntervalsProvider(
            enterpriseToolboxSettingsProvider = get()
        )
    }

    single<EnterpriseToolForcedSettingsChecker> {
        // One of the two EnterpriseForcedSettingsChecker bindings in this module.
        // EnterpriseSettingsController collects both through getAll.
        EnterpriseToolForcedSettingsChecker(
            toolManager = get(),
            enterpriseToolsReconfigurator = get()
        )
    } bind EnterpriseForcedSettingsChecker::class

    single<EnterpriseServiceCache> {
        val cacheManagerFactory = get<EnterpriseCacheManagerFactory>()
        // The cache's default value is an empty list of services.
        val caching = cacheManagerFactory.create(get<Path>(named("enterpriseServices")), ListSerializer(ServiceV2.serializer()), emptyList<ServiceV2>())
        EnterpriseServiceCache(caching)
    } bind EnterpriseCacheManager::class

    // Built by the factory functions below.
    single { createEnterpriseFusAssistantProvider(it) } bind FusAssistantProvider::class
    // it is the ParametersHolder Koin passes to the definition. The factory functions accept it
    // but do not read it.
    single { createEnterpriseSettingsRefresher(it) } bind ApplicationsRefreshStep::class
    single { createEnterpriseToolInstaller(it) }
    // The third cache bound to EnterpriseCacheManager.
    single { createEnterpriseAutoInstalledToolsCache(it) } bind EnterpriseCacheManager::class
    single { createEnterpriseToolboxSupportedVersionProvider(it) }
    single { createEnterpriseToolboxVersionController(it) }
    single { createEnterpriseVmOptionsPreprocessor(it) }
    single { createXmxNotLessThanVmOptionHandlingStrategy(it) } bind CustomVmOptionHandlingStrategy::class
    // One instance serves all three interfaces, so settings written through the manager are what
    // the provider and the locked-settings contributor report.
    single { createEnterpriseToolboxSettingsManagerImpl(it) } binds arrayOf(
        EnterpriseToolboxSettingsManager::class,
        EnterpriseToolboxSettingsProvider::class,
        LockedSettingsContributor::class
    )
    // The second EnterpriseForcedSettingsChecker binding, alongside the tool checker above.
    single { createEnterpriseToolboxForcedSettingsChecker(it) } bind EnterpriseForcedSettingsChecker::class
    single { createEnterpriseToolboxSettingsStorage(it) }
    single { createEnterprisePluginSubscriptionsPathResolver(it) }
    // Aliases the cleanup configurator under a second name. Both qualifiers therefore yield the
    // same EnterpriseCleanupToolConfigurator instance.
    single<ToolReconfigurator>(named("disableEnterpriseModeConfigurator")) { get<ToolReconfigurator>(named("cleanupToolConfigurator")) }

    // The machine config an administrator installs for all users, and the one a join stores.
    single<Path>(TbeConfigType.ADMIN) { get<WellKnownPaths>().toolboxSystemDataLocation / "enterprise-machine-config.json" }
    // Same file name as the ADMIN path but under the per-user data location, so the two configs
    // never share a file.
    single<Path>(TbeConfigType.USER) { get<WellKnownPaths>().toolboxDataLocation / "enterprise-machine-config.json" }
}

/**
 * Every single here is built when Koin starts. Building them also creates, at that moment, any
 * lazy singletons their constructors depend on.
 */
val eagerEnterpriseModule = module(createdAtStart = true) {

    single(createdAtStart = true) {
      EnterpriseOnAuthStateChangeSetup(
        applicationsRefresher = get(),
        enterpriseConfigManager = get(),
        enterpriseAccountProvider = get(),
        enterpriseToolTerminatorFactory = get(),
        toolManager = get(),
        enterpriseToolConfigurator = get(named("disableEnterpriseModeConfigurator")),
        enterpriseCaches = getAll(),
        enterprisePluginSubscriptionsCleaner = get(),
        enterpriseLicenseLimitStatusManager = get(),
        toolboxVersionUpdateDialogPresenter = get(),
        storageManager = get(),
        coroutineScope = get()
      )
  }
    single(createdAtStart = true) {
      EnterpriseSettingsController(
        accountManager = get(),
        enterpriseSettingsControlIntervalsProvider = get(),
        forcedSettingsCheckers = getAll(),
        settingsRefresher = get(),
        coroutineScope = get()
      )
  }
    single(createdAtStart = true) {
      // Building this eagerly also builds the fleet info file editor and its info.json path at
      // startup.
      EnterpriseFleetInfoFileManager(
        enterpriseConfigManager = get(),
        enterpriseFleetInfoFileEditor = get(),
        executablePathProvider = get(),
        coroutineScope = get(),
      )
  }
}

/**
 * Loading this module registers both the lazy definitions and the eager ones started at launch.
 */
val enterpriseModule = module {
    includes(lazyEnterpriseModule)
    includes(eagerEnterpriseModule)
}

private fun Scope.createEnterpriseFusAssistantProvider(params: ParametersHolder) = EnterpriseFusAssistantProvider(get<EnterpriseServiceCache>())

/**
 * Backs the ApplicationsRefreshStep binding. Its thirteen dependencies are resolved in constructor
 * order, and all of them are singletons declared in this module or elsewhere in the container.
 */
private fun Scope.createEnterpriseSettingsRefresher(params: ParametersHolder) = EnterpriseSettingsRefresher(
    get<AccountManager>(),
    get<ToolManager>(),
    get<EnterpriseConfigManager>(),
    get<EnterpriseMachineConfigRefresher>(),
    get<EnterpriseToolOptionsProvider>(),
    get<EnterpriseToolboxSupportedVersionProvider>(),
    get<EnterpriseToolboxVersionController>(),
    get<EnterpriseToolboxSettingsManager>(),
    get<EnterpriseLicenseLimitStatusManager>(),
    get<EnterpriseServiceCache>(),
    get<EnterpriseToolInstaller>(),
    get<EnterpriseToolsReconfigurator>(),
    get<CoroutineScope>()
)

private fun Scope.createEnterpriseToolInstaller(params: ParametersHolder) = EnterpriseToolInstaller(
    get<ToolManager>(),
    get<AvailableToolProvider>(),
    get<EnterpriseAutoInstalledToolsCache>(),
    get<CoroutineScope>()
)

/**
 * Builds the auto-installed tools cache on the "autoInstalledToolsCache" path, with a JSON list
 * serializer of AutoInstalledToolV2 and an empty list as the default value.
 */
private fun Scope.createEnterpriseAutoInstalledToolsCache(params: ParametersHolder) = EnterpriseAutoInstalledToolsCache(
    get<EnterpriseCacheManagerFactory>().create(
        get<Path>(named("autoInstalledToolsCache")),
        ListSerializer(AutoInstalledToolV2.serializer()),
        listOf()
    )
)

private fun Scope.createEnterpriseToolboxSupportedVersionProvider(params: ParametersHolder) = EnterpriseToolboxSupportedVersionProvider(
    get<DownloadManager>(),
    get<EnterpriseConfigManager>()
)

private fun Scope.createEnterpriseToolboxVersionController(params: ParametersHolder) = EnterpriseToolboxVersionController(
    get<ToolManager>(),
    get<SettingsManager>(),
    get<Clock>(),
    get<ToolboxVersionUpdateDialogPresenter>()
)

// Collects every registered custom VM option handling strategy.
private fun Scope.createEnterpriseVmOptionsPreprocessor(params: ParametersHolder) =
    EnterpriseVmOptionsPreprocessor(getAll<CustomVmOptionHandlingStrategy>())

private fun Scope.createXmxNotLessThanVmOptionHandlingStrategy(params: ParametersHolder) = XmxNotLessThanVmOptionHandlingStrategy()

/**
 * Returned under the three types bound at its single definition in the lazy module.
 */
private fun Scope.createEnterpriseToolboxSettingsManagerImpl(params: ParametersHolder) = EnterpriseToolboxSettingsManagerImpl(
    get<AccountManager>(),
    get<EnterpriseToolboxSettingsStorage>(),
    get<CoroutineScope>()
)

private fun Scope.createEnterpriseToolboxForcedSettingsChecker(params: ParametersHolder) = EnterpriseToolboxForcedSettingsChecker(
    get<SettingsManager>(),
    get<EnterpriseToolboxSettingsProvider>()
)

/**
 * Storage file resolved from the "toolboxSettingsStorage" qualifier, toolbox-settings.json in the
 * enterprise directory.
 */
private fun Scope.createEnterpriseToolboxSettingsStorage(params: ParametersHolder) = EnterpriseToolboxSettingsStorage(
    get<FileSystem>(),
    get<Path>(named("toolboxSettingsStorage"))
)

/**
 * The channel detector and the subscriptions cleaner depend on this resolver through the
 * container.
 */
private fun Scope.createEnterprisePluginSubscriptionsPathResolver(params: ParametersHolder) =
    EnterprisePluginSubscriptionsPathResolver(get<IntellijDirectoriesPathResolver>())
