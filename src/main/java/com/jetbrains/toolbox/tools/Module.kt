/*
 * Declares the Koin definitions for tool management: launching, uninstalling, detecting running
 * tools, scanning local installs, reading available tools, channel files, recovery and
 * notifications. Where behavior differs by operating system, each definition asks the container
 * for `OS.Type` and builds the matching implementation. Many services take lists built with
 * `getAll()`, so a class joins a list by being bound to the shared interface with `bind` or
 * `binds`. Definitions are `single`, and therefore built once on first request, unless marked
 * `createdAtStart` or declared with `factory`. The public `toolsModule` joins the lazy and eager
 * groups and is the only symbol visible outside the file.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.SimpleRateLimiter
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.environment.EnvironmentDescriptorProvider
import com.jetbrains.toolbox.fleet.FleetDirectoriesPathResolver
import com.jetbrains.toolbox.fleet.FleetStatusManager
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.intellij.IntelliJDiscoveryStatusManager
import com.jetbrains.toolbox.intellij.IntelliJSettingsUpdater
import com.jetbrains.toolbox.intellij.IntelliJSplitModeHelper
import com.jetbrains.toolbox.intellij.IntelliJStatusManager
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsSynchronizer
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.settings.LockedSettingsProvider
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.station.comms.services.DiscoveryService
import com.jetbrains.toolbox.tools.additionalstep.PostInstallConfigurator
import com.jetbrains.toolbox.tools.additionalstep.PostUpdateConfigurator
import com.jetbrains.toolbox.tools.additionalstep.PreUninstallHandler
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.launcher.LinuxProcessLauncher
import com.jetbrains.toolbox.tools.launcher.LocalToolLauncher
import com.jetbrains.toolbox.tools.launcher.MacOSProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ToolLauncher
import com.jetbrains.toolbox.tools.launcher.WindowsProcessLauncher
import com.jetbrains.toolbox.tools.logs.ToolLogCollector
import com.jetbrains.toolbox.tools.logs.ToolLogCollectorImpl
import com.jetbrains.toolbox.tools.logs.ToolSpecificLogCollector
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import com.jetbrains.toolbox.tools.model.UnknownExtension
import com.jetbrains.toolbox.tools.notifications.ChannelStateChangedNotifier
import com.jetbrains.toolbox.tools.notifications.UninstallFeedbackNotifier
import com.jetbrains.toolbox.tools.process.workers.DiscoveringStateWorker
import com.jetbrains.toolbox.tools.process.workers.DiscoveringViaStatusStateWorker
import com.jetbrains.toolbox.tools.process.workers.ExitingStateWorker
import com.jetbrains.toolbox.tools.process.workers.LaunchingStateWorker
import com.jetbrains.toolbox.tools.provider.AvailableSubscriptionsProvider
import com.jetbrains.toolbox.tools.provider.AvailableSubscriptionsProviderImpl
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import com.jetbrains.toolbox.tools.provider.AvailableToolProviderImpl
import com.jetbrains.toolbox.tools.provider.AvailableToolSource
import com.jetbrains.toolbox.tools.provider.FeedAvailableToolSource
import com.jetbrains.toolbox.tools.provider.ChannelFileHelper
import com.jetbrains.toolbox.tools.provider.ChannelFileHelperImpl
import com.jetbrains.toolbox.tools.provider.LinuxDesktopFileScanner
import com.jetbrains.toolbox.tools.provider.LocalToolPathManager
import com.jetbrains.toolbox.tools.provider.LocalToolPathManagerImpl
import com.jetbrains.toolbox.tools.provider.LocalToolPathProvider
import com.jetbrains.toolbox.tools.provider.LocalToolProvider
import com.jetbrains.toolbox.tools.provider.LocalToolProviderImpl
import com.jetbrains.toolbox.tools.provider.LocalToolScanner
import com.jetbrains.toolbox.tools.provider.LocalToolScannerImpl
import com.jetbrains.toolbox.tools.provider.PreinstalledChannelFileHelper
import com.jetbrains.toolbox.tools.provider.PreinstalledChannelFileHelperImpl
import com.jetbrains.toolbox.tools.recovery.InstallationProgressTracker
import com.jetbrains.toolbox.tools.recovery.InstallationProgressTrackerFactory
import com.jetbrains.toolbox.tools.recovery.RecoveryManager
import com.jetbrains.toolbox.tools.recovery.RecoveryManagerImpl
import com.jetbrains.toolbox.tools.runningStatusChecker.LinuxToolRunningStatusChecker
import com.jetbrains.toolbox.tools.runningStatusChecker.MacOsToolRunningStatusChecker
import com.jetbrains.toolbox.tools.runningStatusChecker.WindowsToolRunningStatusChecker
import com.jetbrains.toolbox.tools.uninstaller.LinuxToolUninstaller
import com.jetbrains.toolbox.tools.uninstaller.MacOsToolUninstaller
import com.jetbrains.toolbox.tools.uninstaller.WindowsToolUninstaller

import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.KSerializer

import okio.Path.Companion.toPath

import org.koin.core.error.NoDefinitionFoundException
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.module

/**
 * Uses `factory` rather than `single`, so every request builds a new
 * `ClientToolExtensionRegistrar`; the `bind` lets it be found by anyone asking for
 * `ExtensionRegistrar`, including through `getAll`.
 */
private val clientToolExtensionSerializersModule = module {
    factory { ClientToolExtensionRegistrar() } bind ExtensionRegistrar::class
}

/**
 * Holds the definitions that are built on first request, except `ImageManager` below, which is
 * marked `createdAtStart`. It includes the registrar module so that loading this module also loads
 * the registrar binding.
 */
private val lazyToolsModule = module {
    includes(clientToolExtensionSerializersModule)

    //############ ProcessLauncher
    single<ProcessLauncher> {
        // The `when` over `OS.Type` has no `else`, so adding an OS type fails to compile until a
        // launcher branch is added. The macOS launcher takes three dependencies and the others
        // take two, each resolved by constructor type.
        when (get<OS.Type>()) {
            OS.Type.Mac -> MacOSProcessLauncher(get(), get(), get())
            OS.Type.Linux -> LinuxProcessLauncher(get(), get())
            OS.Type.Windows -> WindowsProcessLauncher(get(), get())
        }
    }

    //############ ToolLauncher
    single<ToolLauncher> { LocalToolLauncher(get(), get(), get()) }

    //############ ToolUninstaller
    single<ToolUninstaller> {
        // Picks the uninstaller for the current OS. Each branch takes three dependencies resolved
        // by type, and like the launcher the `when` must cover every `OS.Type`.
        when (get<OS.Type>()) {
            OS.Type.Linux -> LinuxToolUninstaller(get(), get(), get())
            OS.Type.Mac -> MacOsToolUninstaller(get(), get(), get())
            OS.Type.Windows -> WindowsToolUninstaller(get(), get(), get())
        }
    }

    //################# ToolRunningStatusChecker
    single<ToolRunningStatusChecker> {
        // Delegates to the OS-specific singleton instead of building one here. A caller that asks
        // for the concrete class directly then gets the same instance as a caller that asks for
        // `ToolRunningStatusChecker`.
        when (get<OS.Type>()) {
            OS.Type.Mac -> get<MacOsToolRunningStatusChecker>()
            OS.Type.Linux -> get<LinuxToolRunningStatusChecker>()
            OS.Type.Windows -> get<WindowsToolRunningStatusChecker>()
        }
    }
    single<LinuxToolRunningStatusChecker> {
        // Fails with Koin's own missing-definition error on the wrong OS, so a direct request for
        // this concrete checker outside Linux fails the same way as an undefined type would.
        if (get<OS.Type>() != OS.Type.Linux) throw NoDefinitionFoundException("Only available on Linux")
        LinuxToolRunningStatusChecker(get())
    }
    single<MacOsToolRunningStatusChecker> {
        // Same guard as the Linux checker, but it allows only `OS.Type.Mac`; this constructor
        // takes two dependencies.
        if (get<OS.Type>() != OS.Type.Mac) throw NoDefinitionFoundException("Only available on macOS")
        MacOsToolRunningStatusChecker(get(), get())
    }
    single<WindowsToolRunningStatusChecker> {
        // Same guard for Windows; this checker is the only one of the three built without
        // dependencies.
        if (get<OS.Type>() != OS.Type.Windows) throw NoDefinitionFoundException("Only available on Windows")
        WindowsToolRunningStatusChecker()
    }

    //############ LocalToolPathProvider
    if (OS.isLinux) {
        single<LinuxDesktopFileScanner> {
            LinuxDesktopFileScanner(get())
        } bind LocalToolPathProvider::class
    }

    //############ LocalToolPathManager
    single<LocalToolPathManager> {
        // pathProviders gets every bound LocalToolPathProvider, which is an empty list when
        // nothing is registered.
        LocalToolPathManagerImpl(
            pathProviders = getAll(),
            settingsManager = get<SettingsManager>(),
            defaultLevels = when (get<OS.Type>()) {
                // macOS scans two levels deep; every other OS scans one.
                OS.Type.Mac -> 2
                else -> 1
            },
            coroutineScope = get()
        )
    }

    //############ LocalToolScanner
    single<LocalToolScanner> {
        // macOS installs are `.app` bundles, so the metadata files are looked up under
        // `Contents/Resources`; for example, `Foo.app` matches the predicate and its product info
        // is read from `Foo.app/Contents/Resources/product-info.json`. Other systems read the
        // files at the root of the install directory and do not pass `isInstallationDirectory`, so
        // they use the constructor's default for that parameter.
        when (get<OS.Type>()) {
            OS.Type.Mac -> LocalToolScannerImpl(
                fileSystem = get(),
                productInfoPath = "Contents".toPath().resolve("Resources").resolve("product-info.json"),
                buildTxtPath = "Contents".toPath().resolve("Resources").resolve("build.txt"),
                ignoreMarkerPath = "Contents".toPath().resolve("Resources").resolve(".toolbox-ignore"),
                isInstallationDirectory = { it.name.endsWith(".app") },
            )
            else -> LocalToolScannerImpl(
                fileSystem = get(),
                productInfoPath = "product-info.json".toPath(),
                buildTxtPath = "build.txt".toPath(),
                ignoreMarkerPath = ".toolbox-ignore".toPath()
            )
        }
    }

    //############ LocalToolProvider
    single<LocalToolProvider> { LocalToolProviderImpl(get(), get()) }

    //############ Misc
    single<LicenseAgreementManager> {
        // Passes only the `storage` property of `StorageManager`, not the manager itself, so
        // license state is kept in that shared storage.
        LicenseAgreementManagerImpl(get<StorageManager>().storage)
    }

    // The two directory paths are `Path` values that differ only by qualifier, so each consumer
    // must name the same qualifier string or Koin cannot tell the two apart.
    single(named("channelDirectory")) { get<WellKnownPaths>().toolboxDataLocation.resolve("channels") }
    single(named("preinstalledChannelDirectory")) { get<WellKnownPaths>().toolboxDataLocation.resolve("preinstalled") }
    // Takes the channel directory and the serializers by qualifier; the third argument is resolved
    // by type.
    single<ChannelFileHelper> { ChannelFileHelperImpl(get(named("channelDirectory")), get(named("channelSerializers")), get()) }
    single<PreinstalledChannelFileHelper> { PreinstalledChannelFileHelperImpl(get(named("preinstalledChannelDirectory")), get()) }

    // Bound as a `ProtocolHandler` so it is found among all registered handlers. It reads the live
    // `model` and `state` from the tool manager and available tool provider, so those are built
    // before it.
    single<ToolManagerProtocolHandler> {
        ToolManagerProtocolHandler(
            processLauncher = get(),
            tools = get<ToolManager>().model,
            availableTools = get<AvailableToolProvider>().state,
            projectManager = get(),
            rateLimiter = SimpleRateLimiter(gracePeriod = 1.toDuration(DurationUnit.MINUTES)),
            fusLogger = get<StatisticsManager>().logger,
            toolProcessManager = get(),
            stationClientProvider = get()
        )
    } bind ProtocolHandler::class

    // `createdAtStart = true` builds the image manager when Koin starts instead of on first use;
    // its image cache sits in an `images` folder under the cache location.
    single<ImageManager>(createdAtStart = true) {
        ImageManagerImpl(
            fileSystem = get(),
            cacheDirectory = get<WellKnownPaths>().toolboxCacheLocation.resolve("images"),
        )
    }

    // Both list parameters are filled with `getAll()`, and the element type comes from the
    // constructor. Sources are therefore everything bound as `AvailableToolSource`, which includes
    // the feed source on the next definition.
    single<AvailableToolProvider> {
        AvailableToolProviderImpl(
            availableToolSources = getAll(),
            availableToolsUpdaters = getAll(),
            feedProvider = get(),
            clock = get(),
            coroutineScope = get()
        )
    }
    // The `bind` adds this feed source to the `AvailableToolSource` list that
    // `AvailableToolProviderImpl` collects. It and the subscriptions provider both read from the
    // same feed provider and image manager singletons.
    single { FeedAvailableToolSource(feedProvider = get(), imageManager = get(), coroutineScope = get()) } bind AvailableToolSource::class
    single<AvailableSubscriptionsProvider> {
        AvailableSubscriptionsProviderImpl(
            feedProvider = get(),
            imageManager = get(),
            coroutineScope = get()
        )
    }

    // Registers the serializer for `UnknownExtension` under the `DefaultDeserializer.Extension`
    // qualifier. The extra binding also makes it available to anyone asking for a
    // `DeserializationStrategy`.
    single<KSerializer<*>>(named(DefaultDeserializer.Extension)) { UnknownExtension.serializer() } bind DeserializationStrategy::class

    // Passes only the `settings` property of `SettingsManager`. The `ToolRefreshHandler` binding
    // places the cleaner in the list of refresh handlers, next to the icon refresher below.
    single<BackupDirectoryCleaner> { BackupDirectoryCleaner(get(), get(), get<SettingsManager>().settings) } bind ToolRefreshHandler::class

    // Receives the available tool state flow rather than the provider, and also joins the
    // `ToolRefreshHandler` list through its binding.
    single<ToolIconRefresher> { ToolIconRefresher(get(), get(), get<AvailableToolProvider>().state) } bind ToolRefreshHandler::class

    // `getOrNull` returns null for a collector that no module registers, and `listOfNotNull` drops
    // it. The local collector therefore gathers logs only from the tool-specific collectors that
    // exist, and is empty if neither is defined.
    single<ToolLogCollector>(named("localLogCollector")) {
        ToolLogCollectorImpl(
            listOfNotNull(
                getOrNull<ToolSpecificLogCollector>(named("fleetLogCollector")),
                getOrNull<ToolSpecificLogCollector>(named("intelliJLogCollector"))
            )
        )
    }
    // Built like the local collector, but it pairs the fleet collector with the
    // `jbclientLogCollector` qualifier. Both named `ToolLogCollector` singletons therefore share
    // the fleet collector instance.
    single<ToolLogCollector>(named("remoteLogCollector")) {
        ToolLogCollectorImpl(
            listOfNotNull(
                getOrNull<ToolSpecificLogCollector>(named("fleetLogCollector")),
                getOrNull<ToolSpecificLogCollector>(named("jbclientLogCollector"))
            )
        )
    }

    // `adjusters = getAll()` collects every binding of the constructor's adjuster type. Of the
    // three configurators, only this post-install step also receives `toolCleanupManager`. It is
    // bound as a `ToolConfigurator` alongside the post-update configurator.
    single<PostInstallConfigurator> {
        PostInstallConfigurator(
            adjusters = getAll(),
            processLauncher = get(),
            toolCleanupManager = get(),
            fileSystem = get(),
            fileUtils = get(),
            intellijDirectoriesPathResolver = get()
        )
    } bind ToolConfigurator::class

    // Same dependencies as the post-install configurator except the cleanup manager; it joins the
    // same `ToolConfigurator` list.
    single<PostUpdateConfigurator> {
        PostUpdateConfigurator(
            adjusters = getAll(),
            processLauncher = get(),
            fileSystem = get(),
            fileUtils = get(),
            intellijDirectoriesPathResolver = get()
        )
    } bind ToolConfigurator::class

    // Bound as a `ToolUninstallHandler` rather than a configurator, so it is collected with the
    // uninstall handlers, not with the install and update steps.
    single<PreUninstallHandler> {
        PreUninstallHandler(
            adjusters = getAll(),
            processLauncher = get(),
            fileSystem = get(),
            fileUtils = get(),
            intellijDirectoriesPathResolver = get()
        )
    } bind ToolUninstallHandler::class

    // `binds` registers one instance under both `ToolStateManager` and `LocalToolStateManager`, so
    // callers asking for either type share the same state.
    single<LocalToolStateManager> {
        LocalToolStateManager(
            availableTools = get<AvailableToolProvider>().state,
            toolManager = get<ToolManager>(),
            settingsManager = get<SettingsManager>(),
            storageManager = get<StorageManager>(),
            downloadManager = get<DownloadManager>(),
            environmentDescriptorProvider = get<EnvironmentDescriptorProvider>(),
            storageUtils = get(),
            clock = get()
        )
    } binds arrayOf(ToolStateManager::class, LocalToolStateManager::class)

    single<VSCodePaths> { VSCodePathsImpl() }
    // Pulls together every settings collaborator, including the `VSCodePaths` singleton defined
    // just above. It is exposed to consumers through the `ToolSettingsManager` binding.
    single<LocalToolSettingsManager> {
        LocalToolSettingsManager(
            enabledTools = get<AvailableToolProvider>().state,
            tools = get<ToolManager>(),
            splitModeHelper = get<IntelliJSplitModeHelper>(),
            lockedSettingsProvider = get<LockedSettingsProvider>(),
            osIntegrationManager = get<OSIntegrationManager>(),
            vmOptionsSynchronizer = get<VmOptionsSynchronizer>(),
            intelliJSettingsUpdater = get<IntelliJSettingsUpdater>(),
            intellijDirectoriesPathResolver = get<IntellijDirectoriesPathResolver>(),
            fleetDirectoriesPathResolver = get<FleetDirectoriesPathResolver>(),
            vsCodePaths = get<VSCodePaths>(),
            fileSystem = get()
        )
    } bind ToolSettingsManager::class
    
    // Launching goes through the `ToolLauncher` and `ToolProcessManager` singletons, and the
    // launch manager runs its work on the shared `CoroutineScope`.
    single<LocalToolLaunchManager> {
        LocalToolLaunchManager(
            toolLauncher = get<ToolLauncher>(),
            toolProcessManager = get<ToolProcessManager>(),
            coroutineScope = get<CoroutineScope>()
        )
    } bind ToolLaunchManager::class

    // Each state worker is bound as `ToolProcessStateWorker`, so the process manager below finds
    // it through `getAll` without naming its class.
    single<LaunchingStateWorker> {
        LaunchingStateWorker(get<ToolManager>(), get())
    } bind ToolProcessStateWorker::class

    single<DiscoveringStateWorker> {
        DiscoveringStateWorker(
            toolManager = get<ToolManager>(),
            processLauncher = get(),
            localToolProvider = get()
        )
    } bind ToolProcessStateWorker::class

    // The only worker that needs just the process launcher.
    single<DiscoveringViaStatusStateWorker> {
        DiscoveringViaStatusStateWorker(
          processLauncher = get()
        )
    } bind ToolProcessStateWorker::class

    // The exiting worker needs all three status managers so it can act on the tool's status when a
    // process leaves.
    single<ExitingStateWorker> {
        ExitingStateWorker(
            toolManager = get<ToolManager>(),
            intelliJDiscoveryStatusManager = get<IntelliJDiscoveryStatusManager>(),
            intelliJStatusManager = get<IntelliJStatusManager>(),
            fleetStatusManager = get<FleetStatusManager>(),
            processLauncher = get()
        )
    } bind ToolProcessStateWorker::class

    // Built with no dependencies.
    single<LaunchRestrictionManager> {
        LaunchRestrictionManagerImpl()
    }

    // `getAll<ToolProcessStateWorker<*>>()` matches by class, because a `KClass` carries no type
    // arguments. The four workers bound above are therefore gathered whatever their type parameter
    // and wrapped in `ToolProcessStateWorkers`.
    single<ToolProcessManager> {
        ToolProcessManagerImpl(
            toolManager = get<ToolManager>(),
            discoveryService = get<DiscoveryService>(),
            intelliJDiscoveryStatusManager = get<IntelliJDiscoveryStatusManager>(),
            intelliJStatusManager = get<IntelliJStatusManager>(),
            fleetStatusManager =  get<FleetStatusManager>(),
            splitModeHelper = get<IntelliJSplitModeHelper>(),
            toolProcessStateWorkers = ToolProcessStateWorkers(getAll<ToolProcessStateWorker<*>>()),
            coroutineScope = get<CoroutineScope>()
        )
    }

    // A single `Path` under the cache location, given to the tracker factory and the recovery
    // manager by the `recovery` qualifier, so both read the same directory.
    single(named("recovery")) { get<WellKnownPaths>().toolboxCacheLocation.resolve("recovery") }
    // The factory's `recoveryManager = get()` resolves through the `RecoveryManager` binding on
    // `RecoveryManagerImpl`, so the tracker and the manager share one instance.
    single<InstallationProgressTracker.Factory> {
        InstallationProgressTrackerFactory(
            directory = get(named("recovery")),
            fileSystem = get(),
            recoveryManager = get()
        )
    }
    // `binds` exposes one instance as both `ChannelStateWorker` and `RecoveryManager`; asking for
    // either interface returns it.
    single<RecoveryManagerImpl> {
        RecoveryManagerImpl(
            toolboxRecoveryLocation = get(named("recovery")),
            fileSystem = get(),
            clock = get(),
        )
    } binds arrayOf(ChannelStateWorker::class, RecoveryManager::class)

    // Answers IntelliJ build queries from the available tool state and the `ToolManager`.
    single<IntellijToolBuildQuery> {
        LocalIntellijToolBuildQuery(get<AvailableToolProvider>().state, get<ToolManager>())
    }
}

/**
 * Both notifiers are `createdAtStart`, so they start watching `ToolManager` transitions when Koin
 * starts, not when first requested. Building them also forces `ToolManager`, and for the uninstall
 * notifier `AvailableToolProvider`, to be created at startup.
 */
private val eagerToolsModule = module {
    single<ChannelStateChangedNotifier>(createdAtStart = true) {
        ChannelStateChangedNotifier(
            events = get<ToolManager>().transitions,
            notifications = get(),
            i18n = get(),
            appRestartInhibitor = get(),
            coroutineScope = get()
        )
    }
    // Combines the transition stream with the current local tool model and enabled tool state, and
    // also receives a URL handler and snackbar manager.
    single<UninstallFeedbackNotifier>(createdAtStart = true) {
        UninstallFeedbackNotifier(
            transitions = get<ToolManager>().transitions,
            localTools = get<ToolManager>().model,
            enabledToolsState = get<AvailableToolProvider>().state,
            urlHandler = get(),
            snackbarManager = get(),
            coroutineScope = get()
        )
    }
}

/**
 * `includes` merges both groups, so loading `toolsModule` registers the lazy and eager definitions
 * and the registrar module they pull in.
 */
val toolsModule = module {
    includes(lazyToolsModule)
    includes(eagerToolsModule)
}
