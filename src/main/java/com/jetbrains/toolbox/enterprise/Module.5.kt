package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.enterprise.cache.EnterpriseCacheManagerFactory
import com.jetbrains.toolbox.enterprise.cache.EnterpriseCacheManagerFactoryImpl
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseCleanupToolConfigurator
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseToolConfigurator
import com.jetbrains.toolbox.enterprise.configuration.steps.EnterpriseToolConfigurationStep
import com.jetbrains.toolbox.enterprise.configuration.steps.EnterpriseToolConfigurationStepsFactory
import com.jetbrains.toolbox.enterprise.configuration.steps.cleanup.EnterpriseDisabledPluginsCleanupStep
import com.jetbrains.toolbox.enterprise.configuration.steps.cleanup.EnterpriseRequiredPluginsCleanupStep
import com.jetbrains.toolbox.enterprise.configuration.steps.cleanup.EnterpriseVmOptionsCleanupStep
import com.jetbrains.toolbox.enterprise.notifications.EnterpriseIntelliJToolLoadedPluginsClient
import com.jetbrains.toolbox.enterprise.notifications.HttpUtilsConnector
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginETagFetcher
import com.jetbrains.toolbox.enterprise.plugins.EnterpriseRequiredPluginsManager
import com.jetbrains.toolbox.enterprise.plugins.disabled.EnterpriseDisabledPluginsChangesCalculator
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolOptionsProvider
import com.jetbrains.toolbox.enterprise.vmoptions.EnterprisePredefinedVmOptionsProvider
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsChangesCalculator
import com.jetbrains.toolbox.fus.IDESMetrics
import com.jetbrains.toolbox.intellij.IntelliJLocalAddressInfoProvider
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.intellij.notifications.IntelliJResponseManager
import com.jetbrains.toolbox.intellij.plugins.ToolDisabledPluginsManager
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.manager.CacheManagerFactory
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.manager.tool.ToolManagerProvider
import com.jetbrains.toolbox.network.BasicDownloadManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.tools.LaunchRestrictionManager
import com.jetbrains.toolbox.tools.ToolRunningStatusChecker
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.model.ToolReconfigurator
import kotlinx.coroutines.CoroutineScope
import okio.FileSystem
import okio.Path
import org.koin.core.qualifier.named
import org.koin.dsl.lazyModule

// Koin definitions for the enterprise feature: clients, configurators, metrics,
// tool terminators and the files kept in the enterprise data directory.
val lazyEnterpriseModule = lazyModule {
    // This client needs HttpUtilsConnector, which is declared just below. Koin resolves
    // dependencies when an instance is first requested, so the order of declarations here does not
    // matter.
    single<EnterpriseIntelliJToolLoadedPluginsClient> {
        EnterpriseIntelliJToolLoadedPluginsClient(
            localAddressInfoProvider = get<IntelliJLocalAddressInfoProvider>(),
            httpUtilsConnector = get<HttpUtilsConnector>(),
            toolRunningStatusChecker = get<ToolRunningStatusChecker>()
        )
    }
    single<EnterprisePluginETagFetcher> {
        EnterprisePluginETagFetcher(get<DownloadManager>())
    }
    single<HttpUtilsConnector> {
        HttpUtilsConnector(
            intelliJResponseManager = get<IntelliJResponseManager>()
        )
    }
    single<EnterpriseCacheManagerFactory> {
        EnterpriseCacheManagerFactoryImpl(
            cacheManagerFactory = get<CacheManagerFactory>()
        )
    }
    // One shared configurator instance serves every caller. Its collaborators are resolved once,
    // on first use.
    single<EnterpriseToolConfigurator> {
        EnterpriseToolConfigurator(
            accountManager = get<AccountManager>(),
            enterpriseConfigManager = get<EnterpriseConfigManager>(),
            enterpriseToolOptionsProvider = get<EnterpriseToolOptionsProvider>(),
            enterpriseToolConfigurationStepsFactory = get<EnterpriseToolConfigurationStepsFactory>(),
            enterpriseRequiredPluginsManager = get<EnterpriseRequiredPluginsManager>(),
            vmOptionsChangesCalculator = get<EnterpriseVmOptionsChangesCalculator>(),
            disabledPluginsChangesCalculator = get<EnterpriseDisabledPluginsChangesCalculator>(),
            launchRestrictionsManager = get<LaunchRestrictionManager>(),
            toolManagerProvider = get<ToolManagerProvider>(),
            idesMetrics = get<IDESMetrics>(),
        )
    }
    // Registered as ToolReconfigurator under the "cleanupToolConfigurator" qualifier, so callers
    // must ask with that same name. An unqualified ToolReconfigurator lookup does not resolve to
    // this definition. The steps are handed over in list order: disabled plugins, required
    // plugins, then VM options.
    single<ToolReconfigurator>(named("cleanupToolConfigurator")) {
        EnterpriseCleanupToolConfigurator(
            steps = listOf<EnterpriseToolConfigurationStep>(
                EnterpriseDisabledPluginsCleanupStep(
                    disabledPluginsManager = get<ToolDisabledPluginsManager>(),
                ),
                EnterpriseRequiredPluginsCleanupStep(
                    fileSystem = get<FileSystem>(),
                    directoriesPathResolver = get<IntellijDirectoriesPathResolver>(),
                ),
                EnterpriseVmOptionsCleanupStep(
                    vmOptionsManager = get<VmOptionsManager>(),
                    predefinedVmOptionsProvider = get<EnterprisePredefinedVmOptionsProvider>()
                ),
            )
        )
    }
    // The constructor takes BasicDownloadManager, while the ETag fetcher uses DownloadManager.
    // These are looked up as separate types.
    single<IDESMetricsImpl> {
        IDESMetricsImpl(
            enterpriseConfigManager = get<EnterpriseConfigManager>(),
            downloadManager = get<BasicDownloadManager>(),
            coroutineScope = get<CoroutineScope>(),
        )
    }

    // The factory is a single, but every createToolTerminator call builds a new terminator bound
    // to the given updates. Its dependencies are looked up at call time, not when the factory
    // itself is created.
    single<EnterpriseToolTerminatorFactory> {
        object : EnterpriseToolTerminatorFactory {
            override fun createToolTerminator(updates: EnterpriseToolUpdates): EnterpriseToolTerminator {
                return EnterpriseToolTerminator(
                    intelliJToolRestarter = get<EnterpriseIntelliJToolRestarter>(),
                    toolManager = get<ToolManager>(),
                    processLauncher = get<ProcessLauncher>(),
                    coroutineScope = get<CoroutineScope>(),
                    enterpriseToolUpdates = updates,
                )
            }
        }
    }

    // Every enterprise file below is resolved against this directory. With a data location of D,
    // the info file is D/enterprise/info.json. Being a single, the path is computed once, on first
    // lookup.
    single<Path>(named("enterpriseDirectory")) {
        get<WellKnownPaths>().toolboxDataLocation.resolve("enterprise")
    }
    // Each named Path is its own definition. A consumer must use the exact qualifier string,
    // because an unqualified Path lookup matches none of these.
    single<Path>(named("autoInstalledToolsFile")) {
        get<Path>(named("enterpriseDirectory")).resolve("auto-installed-tools.json")
    }
    single<Path>(named("feedFilterFile")) {
        get<Path>(named("enterpriseDirectory")).resolve("feed-filter.json")
    }
    single<Path>(named("toolboxSettingsFile")) {
        get<Path>(named("enterpriseDirectory")).resolve("toolbox-settings.json")
    }
    single<Path>(named("infoFile")) {
        get<Path>(named("enterpriseDirectory")).resolve("info.json")
    }
    single<Path>(named("servicesFile")) {
        get<Path>(named("enterpriseDirectory")).resolve("services.json")
    }
}
