package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.ExecutablePathProvider
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseToolConfigurator
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginChannelDetector
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginChannelDetectorImpl
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginDownloadUrlResolver
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginETagFetcher
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginETagProvider
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginInstaller
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginSubscriptionsCleaner
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginSubscriptionsPathResolver
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginsBatchLoader
import com.jetbrains.toolbox.enterprise.plugins.EnterpriseRequiredPluginsManager
import com.jetbrains.toolbox.enterprise.plugins.disabled.EnterpriseDisabledPluginsChangesCalculator
import com.jetbrains.toolbox.enterprise.plugins.disabled.EnterpriseDisabledPluginsManager
import com.jetbrains.toolbox.enterprise.settings.EnterpriseResetSettingsHandler
import com.jetbrains.toolbox.enterprise.vmoptions.EnterprisePredefinedVmOptionsProvider
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsChangesCalculator
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsManager
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsPreprocessor
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.intellij.notifications.IntelliJResponseManager
import com.jetbrains.toolbox.intellij.plugins.IntellijPluginVersionDetector
import com.jetbrains.toolbox.intellij.plugins.ToolDisabledPluginsManager
import com.jetbrains.toolbox.intellij.plugins.ToolPluginDownloader
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.network.CustomHeaderContributor
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import kotlinx.datetime.Clock
import okio.FileSystem
import org.koin.core.qualifier.named
import org.koin.dsl.lazyModule

/**
 * Definitions here are only registered once this lazy module is loaded, and each single is built
 * on first request. Types like AccountManager or FileSystem must be defined elsewhere by then, or
 * resolution fails.
 */
val lazyEnterpriseModule = lazyModule {

    ////////////////////////
    // Authentication
    ////////////////////////

    single<EnterpriseIntelliJAuthManager> {
        // getAll collects every CustomHeaderContributor defined when this single is first built.
        // An empty list is valid, and contributors registered afterwards are not picked up.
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
        // Receives the same singletons used elsewhere in this module, so a reset acts on the state
        // those managers hold.
        EnterpriseResetSettingsHandler(
            get<EnterpriseDisabledPluginsManager>(),
            get<EnterpriseToolConfigurator>(),
            get<EnterprisePluginSubscriptionsCleaner>()
        )
    }


    ////////////////////////
    // Network
    ////////////////////////

    single {
        // Registered only under its concrete type.
        EnterpriseCustomHeaderContributor(get<EnterpriseConfigManager>())
    }


    ////////////////////////
    // VM options overriding
    ////////////////////////

    single {
        EnterprisePredefinedVmOptionsProvider(get<ExecutablePathProvider>())
    }

    // Shares the single EnterprisePredefinedVmOptionsProvider with EnterpriseVmOptionsManager
    // below, so both work from the same predefined options.
    single {
        EnterpriseVmOptionsChangesCalculator(
            get<VmOptionsManager>(),
            get<EnterprisePredefinedVmOptionsProvider>(),
            get<EnterpriseVmOptionsPreprocessor>()
        )
    }

    single {
        EnterpriseVmOptionsManager(
            get<VmOptionsManager>(),
            get<EnterprisePredefinedVmOptionsProvider>()
        )
    }


    ////////////////////////
    // Disabled Plugins Management
    ////////////////////////

    single {
        // getAll yields every registered tool-specific manager. With none defined, the calculator
        // receives an empty list.
        EnterpriseDisabledPluginsChangesCalculator(getAll<ToolDisabledPluginsManager>())
    }

    single {
        EnterpriseDisabledPluginsManager(getAll<ToolDisabledPluginsManager>())
    }


    ////////////////////////
    // Plugin channel detection
    ////////////////////////

    single<EnterprisePluginChannelDetector> {
        EnterprisePluginChannelDetectorImpl(
            get<FileSystem>(),
            get<EnterprisePluginSubscriptionsPathResolver>()
        )
    }


    ////////////////////////
    // Required plugins
    ////////////////////////

    single {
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
}
