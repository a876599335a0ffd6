package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.cache.EnterpriseCacheManagerFactory
import com.jetbrains.toolbox.enterprise.feed.EnterpriseFeedFilterProvider
import com.jetbrains.toolbox.enterprise.feed.EnterpriseFeedFilterProviderCache
import com.jetbrains.toolbox.enterprise.notifications.EnterpriseIntelliJToolRestartNotifier
import com.jetbrains.toolbox.enterprise.notifications.EnterpriseRestartNotificationPayloadComposer
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginDownloadUrlResolver
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginETagProvider
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginInstallationManager
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginInstallationManagerImpl
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginInstaller
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolOptionsProvider
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolOptionsProviderImpl
import com.jetbrains.toolbox.enterprise.rest.ServiceV2
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolForcedSettingsChecker
import com.jetbrains.toolbox.enterprise.settings.service.EnterpriseServiceCache
import com.jetbrains.toolbox.feed.FeedFilter
import com.jetbrains.toolbox.feed.ToolFilter
import kotlinx.serialization.builtins.ListSerializer
import okio.Path
import org.koin.core.qualifier.named

// Koin definitions that build the enterprise plugin, notification, feed and
// settings services, each one resolving its dependencies from the scope.
internal val lazyEnterpriseModule = org.koin.dsl.lazyModule {
    single<EnterprisePluginInstallationManager> {
        // getAll() collects every downloader bound in the container. If none are registered, it
        // passes an empty list rather than failing.
        EnterprisePluginInstallationManagerImpl(
            fs = get(),
            configManager = get(),
            pluginETagProvider = get(),
            pluginDownloaders = getAll(),
            pluginInstaller = get()
        )
    }

    single<EnterpriseToolOptionsProvider> {
        EnterpriseToolOptionsProviderImpl(
            downloadManager = get(),
            configManager = get(),
            settingsProvider = get(),
            accountProvider = get(),
            availableToolProvider = get(),
            serviceCache = get()
        )
    }

    single {
        // Each get() is resolved by the constructor parameter's type, so all four dependencies
        // must be defined in a loaded module.
        EnterpriseFeedFilterProvider(get(), get(), get(), get())
    }

    single {
        val cacheManagerFactory = get<EnterpriseCacheManagerFactory>()
        // The default handed to the cache holds empty tool filters and an empty list, so a missing
        // cache still yields a complete FeedFilter.
        val defaultData = FeedFilter(ToolFilter(emptyMap()), ToolFilter(emptyMap()), emptyList(), true, null)
        // Two Path definitions are told apart only by their qualifier, so this name must match the
        // one the Path is registered under. Otherwise the cache would be written where another
        // cache lives, or Koin would fail to resolve it.
        val caching = cacheManagerFactory.create(get<Path>(named("feedFilterCache")), FeedFilter.serializer(), defaultData)
        EnterpriseFeedFilterProviderCache(caching)
    }

    single<EnterprisePluginETagProvider> {
        EnterprisePluginETagProvider(
            fs = get(),
            directoriesPathResolver = get()
        )
    }

    single<EnterprisePluginInstaller> {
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
        EnterpriseIntelliJToolRestartNotifier(
            localAddressInfoProvider = get(),
            httpUtilsConnector = get(),
            toolRunningStatusChecker = get(),
            enterpriseRestartNotificationPayloadComposer = get()
        )
    }

    single<EnterpriseIntelliJToolRestarter> {
        // Definitions resolve on first use, so this one may appear after the notifier it depends
        // on.
        EnterpriseIntelliJToolRestarter(
            enterpriseIntelliJToolRestartNotifier = get(),
            processRunner = get(),
            processLauncher = get()
        )
    }

    single<EnterpriseSettingsControlIntervalsProvider> {
        EnterpriseSettingsControlIntervalsProvider(
            enterpriseToolboxSettingsProvider = get()
        )
    }

    single<EnterpriseToolForcedSettingsChecker> {
        EnterpriseToolForcedSettingsChecker(
            toolManager = get(),
            enterpriseToolsReconfigurator = get()
        )
    }

    single<EnterpriseServiceCache> {
        val cacheManagerFactory = get<EnterpriseCacheManagerFactory>()
        // The default here is an empty service list, and the services use a separate qualified
        // path from the feed filter cache.
        val caching = cacheManagerFactory.create(get<Path>(named("enterpriseServices")), ListSerializer(ServiceV2.serializer()), emptyList<ServiceV2>())
        EnterpriseServiceCache(caching)
    }
}
