package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.fus.FusAssistantProvider
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.intellij.JavaPreferences
import com.jetbrains.toolbox.manager.CacheManagerFactory
import com.jetbrains.toolbox.manager.EndUserAgreementManager
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.managers.CacheManagerFactoryImpl
import com.jetbrains.toolbox.managers.ServiceManagerImpl
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.window.WindowManagerImpl
import java.io.Closeable
import okio.FileSystem
import org.koin.core.module.dsl.bind
import org.koin.core.module.dsl.createdAtStart
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.bind
import org.koin.dsl.module

// Core service definitions resolved from the Koin scope.
val lazyCoreModule = module {
    single<FileSystem> { FileSystem.SYSTEM }
    singleOf(::WellKnownPathsImpl) {
        bind<WellKnownPaths>()
        createdAtStart()
    }

    single<com.jetbrains.toolbox.notification.NotificationFactory> {
        com.jetbrains.toolbox.notification.NotificationFactory(
            themeManager = get(),
            scope = get()
        )
    }

    // The kill flag is read from storage once, when the scheduler is first created. Any value
    // other than "true" (ignoring case) gives false. The AutoCloseable and Closeable bindings let
    // it be resolved as something to close.
    single<BackgroundTaskScheduler> {
        BackgroundTaskSchedulerImpl(
            this.get<StorageManager>().getCurrentStorageValue(RUNNING_APPS_ARE_KILLED_KEY).toBoolean(),
            get()
        )
    } bind AutoCloseable::class bind Closeable::class

    // This is a factory, so every lookup builds a new trigger. UI state is cleared before the
    // application exits.
    factory<ExitTrigger> {
        ExitTrigger {
            get<UIGlobalStateManager>().clearState()
            get<Application>().exit()
        }
    }

    // This class and SettingsManagerImpl both bind the event interfaces, so getAll for those types
    // returns both. createdAtStart builds them when Koin starts, not on first lookup.
    singleOf(::OSIntegrationManagerImpl) {
        bind<OSIntegrationManager>()
        bind<EventSource>()
        bind<EventLoader>()
        bind<EventNotifier>()
        createdAtStart()
    }

    singleOf(::SettingsManagerImpl) {
        bind<SettingsManager>()
        bind<EventSource>()
        bind<EventLoader>()
        bind<EventNotifier>()
        createdAtStart()
    }

    single<FusAssistantProvider> {
        FusAssistantProviderImpl(
            deviceId = deviceId(),
            downloadManager = get()
        )
    }

    single<JetBrainsAnalytics> {
        // Both logs share one directory, e.g. statistics/events.log and statistics/sent-events.log
        // under the data location.
        val statisticsLocation = this.get<WellKnownPaths>().toolboxDataLocation.resolve("statistics")
        JetBrainsAnalyticsImpl(
            deviceId = deviceId(),
            pathToWriteEvents = statisticsLocation.resolve("events.log"),
            pathToWriteSentEvents = statisticsLocation.resolve("sent-events.log"),
            settingsManager = this.get(),
            downloadManager = this.get(),
            dataManager = this.get(),
            themeManager = this.get(),
            environmentPreferences = null,
            splitModeHelper = this.get(),
            keychain = this.get(),
            fileSystem = this.get(),
            os = this.get(),
            assistant = getAll(),
            scope = this.get()
        )
    }
    // One argument is passed through inject(), so that dependency is resolved lazily on first use,
    // not when this instance is built.
    single {
        StatisticsManagerImpl(
            this.get(),
            this.get(),
            this.get(),
            inject(),
            this.get(),
            this.get(),
            this.get(),
            this.get(),
            this.get()
        )
    } bind StatisticsManager::class

    single<EndUserAgreementManager> {
        EndUserAgreementManagerImpl(this.get(), JavaPreferences)
    }

    single<ServiceManager> {
        ServiceManagerImpl(getAll(), this.get(), this.get(), this.get(), this.get())
    }

    single<ExeIconProvider> {
        ExeIconProviderImpl(this.get())
    }

    single<ApplicationsRefresher> {
        ApplicationsRefresherImpl(
            applicationsStorage = this.get(),
            clock = this.get(),
            // The feed step always runs first, followed by all other steps.
            stepsProvider = {
                with(getAll<ApplicationsRefreshStep>()) {
                    // This throws if no step has the FEED id, and all steps sharing that id except
                    // the first are dropped. For example [A, FEED, B] becomes [FEED, A, B].
                    val feed = first { it.refreshStepId == ApplicationsRefreshStepId.FEED }
                    listOf(feed) + filterNot { it.refreshStepId == feed.refreshStepId }
                }
            },
            scope = this.get(),
            metrics = this.get()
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

    single<FileUtils> {
        FileUtilsImpl(
            tempDirectory = this.get<WellKnownPaths>().toolboxCacheLocation.resolve("temp"),
            fileSystem = this.get(),
            scope = this.get()
        )
    }

    single<StorageUtils> {
        StorageUtilsImpl()
    }

    singleOf(::UIGlobalStateManager)

    singleOf(::WindowManagerImpl) {
        bind<WindowManagerImpl>()
        bind<WindowService>()
        bind<WindowNavigator>()
        createdAtStart()
    }

    singleOf(::HostResolver) { bind<HostResolver>() }

}
