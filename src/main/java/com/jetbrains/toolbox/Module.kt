// One JVM class (ModuleKt) with ModuleProviders.kt.
@file:JvmName("ModuleKt")
@file:JvmMultifileClass

package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.datamodel.ServiceGenerator
import com.jetbrains.toolbox.feed.RemoteOs
import com.jetbrains.toolbox.feed.SignatureManager
import com.jetbrains.toolbox.fus.FusAssistantProvider
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.i18n.I18nManagerImpl
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.installCommands.InstallCommandFactory
import com.jetbrains.toolbox.installCommands.InstallCommandHandlers
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.intellij.IntellijPreferenceManager
import com.jetbrains.toolbox.intellij.JavaPreferences
import com.jetbrains.toolbox.interop.Win32Integration
import com.jetbrains.toolbox.io.fileWatcherModule
import com.jetbrains.toolbox.jbclient.ClientBuildInfoProvider
import com.jetbrains.toolbox.jbclient.ClientInstallPathProvider
import com.jetbrains.toolbox.manager.CacheManagerFactory
import com.jetbrains.toolbox.manager.EndUserAgreementManager
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.ToolboxVersionUpdateDialogPresenter
import com.jetbrains.toolbox.manager.ToolboxVersionUpdateDialogProvider
import com.jetbrains.toolbox.manager.tool.ToolCleanupManager
import com.jetbrains.toolbox.manager.tool.ToolInstanceHelper
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.manager.tool.ToolManagerProvider
import com.jetbrains.toolbox.managers.ApplyingConfiguratorStateWorker
import com.jetbrains.toolbox.managers.BackupVerificationStateWorker
import com.jetbrains.toolbox.managers.CacheManagerFactoryImpl
import com.jetbrains.toolbox.managers.CancellingPendingUpdateStateWorker
import com.jetbrains.toolbox.managers.CheckingForUpdatesStateWorker
import com.jetbrains.toolbox.managers.ConfigurationPendingStateWorker
import com.jetbrains.toolbox.managers.ConfiguringAfterInstallStateWorker
import com.jetbrains.toolbox.managers.ConfiguringAfterUpdateStateWorker
import com.jetbrains.toolbox.managers.DownloadStateWorker
import com.jetbrains.toolbox.managers.IdleStateWorker
import com.jetbrains.toolbox.managers.InstallingStateWorker
import com.jetbrains.toolbox.managers.PatchDownloadStateWorker
import com.jetbrains.toolbox.managers.PatchVerificationStateWorker
import com.jetbrains.toolbox.managers.PatchingStateWorker
import com.jetbrains.toolbox.managers.PreinstallingStateWorker
import com.jetbrains.toolbox.managers.PrepareInstallationStateWorker
import com.jetbrains.toolbox.managers.RefreshStateWorker
import com.jetbrains.toolbox.managers.RefreshingPendingUpdateStateWorker
import com.jetbrains.toolbox.managers.ResettingSettingsStateWorker
import com.jetbrains.toolbox.managers.SelfUpdatePendingStateWorker
import com.jetbrains.toolbox.managers.SelfUpdateStateWorker
import com.jetbrains.toolbox.managers.ServiceManagerImpl
import com.jetbrains.toolbox.managers.ToolCleanupManagerImpl
import com.jetbrains.toolbox.managers.ToolInstanceHelperImpl
import com.jetbrains.toolbox.managers.ToolManagerImpl
import com.jetbrains.toolbox.managers.UninstallStateWorker
import com.jetbrains.toolbox.managers.UnpackStateWorker
import com.jetbrains.toolbox.managers.UpdateFailedStateWorker
import com.jetbrains.toolbox.managers.UpdatePendingStateWorker
import com.jetbrains.toolbox.managers.VerificationStateWorker
import com.jetbrains.toolbox.packageextractor.PackageExtractor
import com.jetbrains.toolbox.services.DataloreServiceGeneratorImpl
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.SettingsManagerImpl
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.ChannelStateWorkers
import com.jetbrains.toolbox.tools.DefaultDeserializer
import com.jetbrains.toolbox.tools.model.ChannelExtension
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolExtension
import com.jetbrains.toolbox.tools.model.ToolInstallConfigurator
import com.jetbrains.toolbox.tools.model.ToolInstaller
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.ToolUpdate
import com.jetbrains.toolbox.tools.model.ToolUpdateConfigurator
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import com.jetbrains.toolbox.window.WindowManagerImpl
import kotlin.time.TimeSource
import kotlinx.coroutines.flow.map
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import kotlinx.serialization.modules.subclass
import okio.FileSystem
import org.koin.core.module.dsl.singleOf
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.module

/**
 * The core services, created on first lookup. Included modules are flattened into whatever loads
 * this one, so their definitions share the same container; a type and qualifier pair defined again
 * here would replace the included definition rather than coexist with it.
 */
val lazyCoreModule = module(createdAtStart = false) {
    // Definitions from these two modules can be resolved by any get() below as if written here,
    // and a get() inside them can resolve the singles this module defines.
    includes(fileWatcherModule, osIntegrationManagerModule)
    // okio's process-wide file system. Each definition below that asks for a FileSystem, such as
    // FileUtils, CacheManagerFactory or CancellingPendingUpdateStateWorker, receives this one
    // object.
    single<FileSystem> { FileSystem.SYSTEM }
    // Every single is created once per container on first request.
    single<UrlHandler> { createUrlHandler() }
    single<ExitTrigger> { createExitTrigger() }
    // A lookup for I18n, I18nManager or I18nManagerImpl returns the same instance, so every
    // consumer sees one shared set of translations.
    single<I18nManagerImpl> { createI18nManager() } binds arrayOf(
        I18n::class,
        I18nManager::class,
    )
    // A caller asking for a plain TimeSource gets the same comparable-marks source as one asking
    // for the specific type, so marks taken through either can be compared.
    single<TimeSource.WithComparableMarks> { createTimeSource() } binds arrayOf(
        TimeSource::class,
        TimeSource.WithComparableMarks::class,
    )
    single<BackgroundTaskScheduler> { createBackgroundTaskScheduler() }
    single<RemoteOs> { createRemoteOs() }
    single<SignatureManager> { createSignatureManager() }
    single<Notifications> { createNotifications() }
    single<WellKnownPaths> { createWellKnownPaths() }
    single<IntellijPreferenceManager> { createIntellijPreferenceManager() }
    // The settings file's manager; the settings module holds its storage.
    single<SettingsManagerImpl> { SettingsManagerImpl(get(), get(), get(), get()) } bind SettingsManager::class
    // Registered under a qualifier, so only a lookup that passes named("default") resolves it; a
    // plain get<FusAssistantProvider>() does not match this definition.
    single<FusAssistantProvider>(named("default")) {
        FusAssistantProviderImpl(
            deviceId = deviceId(),
            downloadManager = get()
        )
    }

    single<JetBrainsAnalytics> {
        // Both logs share one directory under the data location. For a data location D, events go
        // to D/statistics/events.log and sent ones to D/statistics/sent-events.log.
        val statisticsLocation = this.get<WellKnownPaths>().toolboxDataLocation.resolve("statistics")
        JetBrainsAnalyticsImpl(
            deviceId = deviceId(),
            pathToWriteEvents = statisticsLocation.resolve("events.log"),
            pathToWriteSentEvents = statisticsLocation.resolve("sent-events.log"),
            settingsManager = this.get(),
            downloadManager = this.get(),
            keychain = this.get(),
            fileSystem = this.get(),
            assistant = getAll(),
            scope = this.get()
        )
    }
    // Requests for StatisticsManager and StatisticsManagerImpl return the same object. One argument
    // is passed through inject(), so that dependency is resolved lazily on first use, not when this
    // instance is built.
    single<StatisticsManagerImpl> {
        // The arguments are positional, so each get() takes its type from the constructor
        // parameter at that index; reordering same-typed parameters would swap the objects without
        // a compile error.
        StatisticsManagerImpl(
            this.get(),
            this.get(),
            this.get(),
            inject(),
            this.get(),
            this.get(),
            this.get(),
            this.get()
        )
    } bind StatisticsManager::class

    // Which agreement applies and where its acceptance is kept.
    single {
        // Names of the three places where the accepted agreement version can be recorded: Java
        // preferences, the registry and a file. isEap is read once, when this single is first
        // built.
        EuaConfig(
            javaPrefsKeyName = "eua_accepted_version",
            registryKeyName = "EuaAcceptedVersion",
            fileName = "eua.txt",
            isEap = Build.isEAP,
        )
    }
    single<EndUserAgreementManager> {
        // JavaPreferences is passed directly as an object, not resolved from the container.
        EndUserAgreementManagerImpl(this.get(), JavaPreferences)
    }

    single<ServiceManager> {
        // The service list is taken from the remote feed with Flow.map. The mapping runs again for
        // each collector rather than being computed once here.
        ServiceManagerImpl(getAll(), this.get(), get<RemoteApplicationsAccess>().remoteFeed.map { it.services })
    }

    single<ExeIconProvider> {
        ExeIconProviderImpl(this.get())
    }

    single<ApplicationsRefresher> {
        ApplicationsRefresherImpl(
            storageManager = this.get(),
            timeProvider = this.get(),
            // The feed step always runs first, followed by all other steps.
            stepsProvider = {
                with(getAll<ApplicationsRefreshStep>()) {
                    // first() throws NoSuchElementException if no step has the FEED id. This
                    // happens each time the refresher calls the provider, not when this single is
                    // built. Example: steps [A, FEED, B] become [FEED, A, B]; any other step
                    // sharing the FEED id is dropped.
                    val feed = first { it.refreshStepId == ApplicationsRefreshStepId.FEED }
                    listOf(feed) + filterNot { it.refreshStepId == feed.refreshStepId }
                }
            },
            coroutineScope = this.get(),
            idesMetrics = this.get()
        )
    }

    single<CacheManagerFactory> {
        CacheManagerFactoryImpl(
            fs = this.get(),
            imageManager = this.get(),
            paths = this.get(),
            scope = this.get()
        )
    }

    // Temporary files go under the cache location, for example C/temp for a cache location C.
    single<FileUtils> {
        FileUtilsImpl(
            tempDirectory = this.get<WellKnownPaths>().toolboxCacheLocation.resolve("temp"),
            fileSystem = this.get(),
            coroutineScope = this.get()
        )
    }

    single<StorageUtils> {
        StorageUtilsImpl()
    }

    // singleOf calls the constructor reference and fills every parameter with get(). Adding a
    // constructor parameter therefore needs a matching definition somewhere in the container.
    singleOf(::UIGlobalStateManager) bind UIGlobalState::class
    // One window manager instance answers lookups for WindowManager and
    // ApplicationBackgroundState, so both views share its state.
    singleOf(::WindowManagerImpl) binds arrayOf(WindowManager::class, ApplicationBackgroundState::class)
    singleOf(::HostResolver)

    // The generator is reachable both by its own class and as ServiceGenerator.
    single<DataloreServiceGeneratorImpl> { DataloreServiceGeneratorImpl(get(), get()) } bind ServiceGenerator::class

    // Consumers must request this module with named("channelSerializers"). The serializer setup is
    // built once, on the first such request.
    single<SerializersModule>(named("channelSerializers")) {
        SerializersModule {
            // Registrars are collected once, when this single is built. Each registrar is asked to
            // add serializers for both ChannelExtension and ToolExtension.
            val registrars = getAll<ExtensionRegistrar>()
            polymorphic(ChannelExtension::class) {
                for (registrar in registrars) {
                    registrar.registerChannelSerializer(this)
                }
                // Unknown extension types fall back to the shared default deserializer
                defaultDeserializer { get<DeserializationStrategy<ChannelExtension>>(named(DefaultDeserializer.Extension)) }
            }
            polymorphic(ToolExtension::class) {
                for (registrar in registrars) {
                    registrar.registerToolSerializer(this)
                }
                // Koin keys lookups by the erased class, so this lookup and the ChannelExtension
                // one both resolve the single definition named DefaultDeserializer.Extension. The
                // lambda runs during decoding, whenever a discriminator is not registered.
                defaultDeserializer { get<DeserializationStrategy<ToolExtension>>(named(DefaultDeserializer.Extension)) }
            }
            // ToolUpdate has a fixed set of two subclasses and no default deserializer, so
            // decoding an unknown update type fails with a serialization error instead of falling
            // back.
            polymorphic(ToolUpdate::class) {
                subclass(ToolUpdate.Full.serializer())
                subclass(ToolUpdate.Patches.serializer())
            }
        }
    }

    // Eight positional arguments, each resolved by the type of its constructor parameter.
    single<ToolInstanceHelper> { ToolInstanceHelperImpl(get(), get(), get(), get(), get(), get(), get(), get()) }

    single {
        // The inhibitor is resolved once, but the lambda reads restartRequested.value on every
        // call, so the worker always sees the current request.
        val restartInhibitor = get<AppRestartInhibitor>()
        IdleStateWorker(
            Win32Integration::isUnrestrictedConnection,
            { restartInhibitor.restartRequested.value },
            get(),
            get(),
        )
    } bind ChannelStateWorker::class

    single {
        // getOrNull passes null when no client provider is defined in the container, so this
        // worker is built even without those providers.
        PrepareInstallationStateWorker(
            get<AvailableToolProvider>().state,
            getOrNull<ClientBuildInfoProvider>(),
            getOrNull<ClientInstallPathProvider>(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get()
        )
    } bind ChannelStateWorker::class

    single {
        PreinstallingStateWorker(
            get<AvailableToolProvider>().state,
            get(),
            get(),
            get()
        )
    } bind ChannelStateWorker::class

    single {
        // Refresh handlers are collected once, when this worker is first built; a handler defined
        // in a module loaded after that is not seen.
        RefreshStateWorker(
            getAll<ToolRefreshHandler>(),
            get(),
            get()
        )
    } bind ChannelStateWorker::class

    // State workers, each one pulling its dependencies from the scope.
    // Each single is created once per Koin context, on first request.
    single {
        CheckingForUpdatesStateWorker(get(), get(), get())
    } bind ChannelStateWorker::class

    single {
        DownloadStateWorker(get(), get(), get())
    } bind ChannelStateWorker::class

    single {
        PatchDownloadStateWorker(get(), get())
    } bind ChannelStateWorker::class

    single {
        VerificationStateWorker(get())
    } bind ChannelStateWorker::class

    single {
        PatchVerificationStateWorker(get())
    } bind ChannelStateWorker::class

    single {
        BackupVerificationStateWorker(get())
    } bind ChannelStateWorker::class

    single {
        // The worker receives every PackageExtractor definition in the container.
        UnpackStateWorker(get(), getAll<PackageExtractor>(), get())
    } bind ChannelStateWorker::class

    single {
        PatchingStateWorker(get(), get(), get())
    } bind ChannelStateWorker::class

    single {
        // The worker receives the settings flow itself rather than the SettingsManager.
        InstallingStateWorker(
            get(),
            get(),
            get(),
            getAll<ToolInstaller>(),
            get(),
            get(),
            get(),
            get<SettingsManager>().settings,
            get(),
            get()
        )
    } bind ChannelStateWorker::class

    single {
        // The last argument becomes null when its type has no definition.
        SelfUpdateStateWorker(
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            getOrNull()
        )
    } bind ChannelStateWorker::class

    single {
        SelfUpdatePendingStateWorker(get(), get(), get())
    } bind ChannelStateWorker::class

    single {
        // filterIsInstance routes configurators by interface. One implementing both install and
        // update interfaces reaches this worker and the update worker; one implementing neither
        // reaches neither.
        ConfiguringAfterInstallStateWorker(
            getAll<ToolConfigurator>().filterIsInstance<ToolInstallConfigurator>()
        )
    } bind ChannelStateWorker::class

    single {
        ConfiguringAfterUpdateStateWorker(
            getAll<ToolConfigurator>().filterIsInstance<ToolUpdateConfigurator>()
        )
    } bind ChannelStateWorker::class

    single {
        UpdatePendingStateWorker(get(), get())
    } bind ChannelStateWorker::class


  //region WORKERS
  single {
    RefreshingPendingUpdateStateWorker(
        changeOptionsCalculator = get(),
    )
  } bind ChannelStateWorker::class

  single {
    CancellingPendingUpdateStateWorker(fileSystem = get())
  } bind ChannelStateWorker::class

  single { ApplyingConfiguratorStateWorker() } bind ChannelStateWorker::class

  single {
    // The element type for getAll() is inferred from the handlers parameter.
    ResettingSettingsStateWorker(handlers = getAll())
  } bind ChannelStateWorker::class

  single {
    // Given only the settings flow and a clock, not the manager.
    UpdateFailedStateWorker(
        settings = get<SettingsManager>().settings,
        clock = get(),
    )
  } bind ChannelStateWorker::class

  single {
    UninstallStateWorker(
        handlers = getAll(),
        uninstaller = get(),
    )
  } bind ChannelStateWorker::class

  single { ConfigurationPendingStateWorker() } bind ChannelStateWorker::class

  // Collects every definition bound to ChannelStateWorker. A new worker above that omits bind
  // ChannelStateWorker::class is left out of this collection.
  single { ChannelStateWorkers(getAll<ChannelStateWorker<*>>()) }
  //endregion

  single<SystemInfoProvider> { SystemInfoProviderImpl() }

  single {
    ChangeOptionsCalculator(
        get<AvailableToolProvider>().state,
        get(),
        get<SettingsManager>().settings.mapState { it.advanced.allowPatches },
        get(),
        get(),
        get(),
    )
  }

  single<ToolManager> {
    // canApplyPatch is computed once, when the manager is built. It is false on snapshot builds or
    // when the command line carries a non-empty install command. A null or empty install command
    // on a non-snapshot build gives true.
    ToolManagerImpl(
        settingsManager = get(),
        toolUninstaller = get(),
        localToolPathManager = get(),
        localToolProvider = get(),
        pluginStateFlow = get<AvailableToolProvider>().state,
        fileSystem = get(),
        channelFileHelper = get(),
        preinstalledChannelFileHelper = get(),
        toolInstanceHelper = get(),
        channelStateWorkers = get(),
        osIntegrationManager = get(),
        applicationsRefresher = get(),
        coroutineScope = get(),
        environmentDescriptorProvider = get(),
        recoveryManager = get(),
        canApplyPatch = !Build.isSNAPSHOT && get<CommandLine>().installCommand.isNullOrEmpty(),
    )
  }

  single<AppRestartInhibitor> { AppRestartInhibitorImpl() }

  single<ToolManagerProvider> {
    // Each read of toolManager goes back to the container. The ToolManager is therefore built on
    // the first read, not when this provider is built, and later reads return the same single.
    object : ToolManagerProvider {
      override val toolManager: ToolManager
        get() = get()
    }
  }

  single<ToolCleanupManager> {
    ToolCleanupManagerImpl(
        fileSystem = get(),
        clock = get()
    )
  }

  // A single manager instance serves as both presenter and provider, so what is presented through
  // one is what the other exposes.
  single { ToolboxVersionUpdateDialogManager() } binds arrayOf(
      ToolboxVersionUpdateDialogPresenter::class,
      ToolboxVersionUpdateDialogProvider::class,
  )

  single { InstallCommandFactory() }

  single {
    // Each named argument is resolved by the type of its parameter.
    InstallCommandHandlers(
        joinTbeHandler = get(),
        joinTbeAndCwmSessionHandler = get(),
        joinPublicCwmCommandHandler = get(),
        coroutineScope = get()
    )
  }
}

/**
 * This flag does not override the eager singletons' own createdAtStart; their get() calls also
 * create any lazy dependency they need when Koin starts. Defined beside lazyCoreModule: the part of
 * this JVM class that ModuleProviders.kt holds is started while lazyCoreModule is built (its OS integration
 * module), so a coreModule there could be built around a lazyCoreModule not yet set.
 */
val coreModule = module(createdAtStart = false) {
    // lazyCoreModule is read when coreModule is initialized, so its value must already be set by
    // then.
    includes(lazyCoreModule)
    includes(eagerCoreModule)
}
