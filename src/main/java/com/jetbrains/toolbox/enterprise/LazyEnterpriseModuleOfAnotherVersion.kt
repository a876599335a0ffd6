/*
 * Registers the enterprise beans in a Koin module with createdAtStart off, so each single is built
 * on its first lookup and then kept for the life of the container. Most entries use singleOf,
 * which calls the class constructor and resolves every parameter by type. The bind and binds calls
 * add further types that the same instance answers to, which is how several ProtocolHandler,
 * EnterpriseCacheManager and EnterpriseForcedSettingsChecker entries stand side by side. The
 * account provider picks its implementation when it is first built, and the named singles at the
 * end derive file paths from the toolboxDirectory path.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.ApplicationsRefreshStep
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.enterprise.cache.EnterpriseCacheManager
import com.jetbrains.toolbox.enterprise.cache.EnterpriseCacheManagerFactory
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseToolConfigurator
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseToolsReconfigurator
import com.jetbrains.toolbox.enterprise.configuration.steps.EnterpriseToolConfigurationStepsFactory
import com.jetbrains.toolbox.enterprise.configuration.steps.VSCodeConfigurator
import com.jetbrains.toolbox.enterprise.feed.EnterpriseFeedFilterProvider
import com.jetbrains.toolbox.enterprise.feed.EnterpriseFeedFilterProviderCache
import com.jetbrains.toolbox.enterprise.fleet.EnterpriseFleetInfoFileEditor
import com.jetbrains.toolbox.enterprise.machineConfig.EnterpriseMachineConfigDownloader
import com.jetbrains.toolbox.enterprise.machineConfig.EnterpriseMachineConfigRefresher
import com.jetbrains.toolbox.enterprise.machineConfig.EnterpriseMachineConfigStorage
import com.jetbrains.toolbox.enterprise.notifications.EnterpriseIntelliJToolLoadedPluginsClient
import com.jetbrains.toolbox.enterprise.notifications.EnterpriseIntelliJToolRestartNotifier
import com.jetbrains.toolbox.enterprise.notifications.EnterpriseRestartNotificationPayloadComposer
import com.jetbrains.toolbox.enterprise.notifications.HttpUtilsConnector
import com.jetbrains.toolbox.enterprise.plugins.EnterpriseInstallPluginProtocolHandler
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginChannelDetector
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginDownloadUrlResolver
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginETagFetcher
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginETagProvider
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginInstallationManager
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginInstaller
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginSubscriptionsCleaner
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginSubscriptionsImporter
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginSubscriptionsPathResolver
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginsBatchLoader
import com.jetbrains.toolbox.enterprise.plugins.EnterpriseRequiredPluginsManager
import com.jetbrains.toolbox.enterprise.plugins.disabled.EnterpriseDisabledPluginsChangesCalculator
import com.jetbrains.toolbox.enterprise.plugins.disabled.EnterpriseDisabledPluginsManager
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolOptionsProvider
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolboxSupportedVersionProvider
import com.jetbrains.toolbox.enterprise.settings.EnterpriseForcedSettingsChecker
import com.jetbrains.toolbox.enterprise.settings.EnterpriseResetSettingsHandler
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
import com.jetbrains.toolbox.feed.FeedFilterProvider
import com.jetbrains.toolbox.fus.FusAssistantProvider
import com.jetbrains.toolbox.fus.IDESMetrics
import com.jetbrains.toolbox.installCommands.JoinCwmInTbeCommandHandler
import com.jetbrains.toolbox.installCommands.JoinPublicCwmCommandHandler
import com.jetbrains.toolbox.installCommands.JoinTbeCommandHandler
import com.jetbrains.toolbox.intellij.plugins.IntelliJPluginVerifier
import com.jetbrains.toolbox.network.CustomHeaderContributor
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.settings.LockedSettingsContributor
import com.jetbrains.toolbox.tools.model.ResetToolSettingsHandler
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolInstaller
import com.jetbrains.toolbox.tools.model.ToolReconfigurator
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import okio.Path
import org.koin.core.module.dsl.new
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.module
import org.koin.core.qualifier.named

// Koin definitions of the enterprise beans, of another version (it stays out of the build, see
// README); named apart from Module.kt's lazyEnterpriseModule, which the app loads.
val lazyEnterpriseModuleOfAnotherVersion = module(createdAtStart = false) {

    // The definitions of enterpriseSerializersModule load along with this module, so its beans
    // resolve wherever this module is loaded.
    includes(enterpriseSerializersModule)

    // Built lazily on first request, since the module is not created at start. The branch runs
    // once, and that provider is kept for every later lookup in this container.
    single<ToolboxEnterpriseAccountProvider> {
        // The definition is typed as ToolboxEnterpriseAccountProvider, so either branch is found
        // only through that type; a lookup of EnterpriseAccountProvider itself does not match this
        // definition.
        if (isVMOptionsEnabled()) {
            // Each named argument is resolved by type from the loaded modules when the provider is
            // first built, and a missing definition makes that first lookup throw.
            EnterpriseAccountProvider(
                context = get(),
                enterpriseInvitationManager = get(),
                eventReporter = get(),
                connectedToAppNotifier = get(),
                toolboxCacheManager = get(),
                authenticator = get(),
                settingsProvider = get(),
                workGroupStorage = get(),
                machineConfigDownloader = get(),
                machineConfigRefresher = get()
            )
        } else {
            // The flag is about VM options, not accounts: the enterprise provider is the one that
            // AccountManager holds, so enterprise sign-in works here too.
            get<AccountManager>().enterprise
        }
    }
    // The downloader and refresher are singletons, so the account provider shares the instances
    // other beans get.
    singleOf(::EnterpriseMachineConfigDownloader)
    singleOf(::EnterpriseMachineConfigRefresher)
    // A single EnterpriseMachineConfigStorage instance is shared by every bean that asks for it.
    singleOf(::EnterpriseMachineConfigStorage)
    singleOf(::EnterpriseConfigManager)
    // One instance answers both lookups. As a ProtocolHandler it is collected together with the
    // handlers on the next two lines.
    singleOf(::EnterpriseInvitationManagerImpl) binds(arrayOf(EnterpriseInvitationManager::class, ProtocolHandler::class))
    singleOf(::EnterpriseInstallPluginProtocolHandler) bind ProtocolHandler::class
    singleOf(::EnterpriseReauthenticationProtocolHandler) bind ProtocolHandler::class
    // A singleOf without bind registers the bean only under its own class, so consumers must ask
    // for that concrete type.
    singleOf(::EnterpriseIntelliJAuthManager)
    // Registered both under its own class and as ResetToolSettingsHandler, so code that asks for
    // reset handlers reaches it without knowing the enterprise class.
    singleOf(::EnterpriseResetSettingsHandler) bind ResetToolSettingsHandler::class
    singleOf(::EnterpriseCustomHeaderContributor) bind CustomHeaderContributor::class
    singleOf(::EnterprisePredefinedVmOptionsProvider)
    singleOf(::EnterpriseVmOptionsChangesCalculator)
    singleOf(::EnterpriseVmOptionsManager)
    singleOf(::EnterpriseDisabledPluginsChangesCalculator)
    singleOf(::EnterpriseDisabledPluginsManager)
    singleOf(::EnterprisePluginChannelDetector)
    singleOf(::EnterpriseRequiredPluginsManager)
    singleOf(::EnterprisePluginsBatchLoader)
    singleOf(::EnterprisePluginInstallationManager)
    singleOf(::EnterpriseNotificationManager)
    singleOf(::EnterpriseToolOptionsProvider)
    // Answers FeedFilterProvider lookups as well as lookups of its own class.
    singleOf(::EnterpriseFeedFilterProvider) bind FeedFilterProvider::class
    // This is one of three EnterpriseCacheManager bindings here, with EnterpriseServiceCache and
    // EnterpriseAutoInstalledToolsCache. Each stays a distinct singleton, so collecting every
    // cache manager returns all three.
    singleOf(::EnterpriseFeedFilterProviderCache) bind EnterpriseCacheManager::class
    singleOf(::EnterprisePluginETagProvider)
    singleOf(::EnterprisePluginInstaller)
    singleOf(::EnterprisePluginDownloadUrlResolver)
    singleOf(::EnterpriseRestartNotificationPayloadComposer)
    singleOf(::EnterpriseIntelliJToolRestartNotifier)
    singleOf(::EnterpriseIntelliJToolRestarter)
    singleOf(::EnterpriseSettingsControlIntervalsProvider)
    // This is one of two EnterpriseForcedSettingsChecker bindings here, together with
    // EnterpriseToolboxForcedSettingsChecker further down; the two are distinct instances.
    singleOf(::EnterpriseToolForcedSettingsChecker) bind EnterpriseForcedSettingsChecker::class
    singleOf(::EnterpriseServiceCache) bind EnterpriseCacheManager::class
    // Lookups of FusAssistantProvider return this instance.
    singleOf(::EnterpriseFusAssistantProvider) bind FusAssistantProvider::class
    // Bound as ApplicationsRefreshStep, so it is among the steps found by a lookup of that type,
    // while it can still be resolved as EnterpriseSettingsRefresher.
    singleOf(::EnterpriseSettingsRefresher) bind ApplicationsRefreshStep::class
    singleOf(::EnterpriseToolInstaller)
    singleOf(::EnterpriseAutoInstalledToolsCache) bind EnterpriseCacheManager::class
    singleOf(::EnterpriseToolboxSupportedVersionProvider)
    singleOf(::EnterpriseToolboxVersionController)
    singleOf(::EnterpriseVmOptionsPreprocessor)
    // This is the only CustomVmOptionHandlingStrategy binding in this module; the class itself can
    // also be resolved directly.
    singleOf(::XmxNotLessThanVmOptionHandlingStrategy) bind CustomVmOptionHandlingStrategy::class
    // A single instance backs all three types, so the manager, the provider and the
    // locked-settings contributor never diverge in state.
    singleOf(::EnterpriseToolboxSettingsManagerImpl) binds(
        arrayOf(
            EnterpriseToolboxSettingsManager::class,
            EnterpriseToolboxSettingsProvider::class,
            LockedSettingsContributor::class
        )
    )
    // This is the second forced-settings checker, so asking Koin for every
    // EnterpriseForcedSettingsChecker includes both this one and the tool checker.
    singleOf(::EnterpriseToolboxForcedSettingsChecker) bind EnterpriseForcedSettingsChecker::class
    singleOf(::EnterpriseToolboxSettingsStorage)
    singleOf(::EnterprisePluginSubscriptionsPathResolver)
    singleOf(::EnterprisePluginSubscriptionsCleaner)
    // The three join command handlers are registered by class only, with no shared handler type.
    singleOf(::JoinTbeCommandHandler)
    singleOf(::JoinCwmInTbeCommandHandler)
    singleOf(::JoinPublicCwmCommandHandler)
    // Bound as ToolRefreshHandler, so it can be resolved by that type as well as by its own class.
    singleOf(::VSCodeConfigurator) bind ToolRefreshHandler::class
    singleOf(::EnterpriseToolConfigurationStepsFactory)
    singleOf(::EnterpriseToolsReconfigurator)
    // The subscriptions importer is the ToolInstaller here, while EnterpriseToolInstaller above is
    // registered only by its own class.
    singleOf(::EnterprisePluginSubscriptionsImporter) bind ToolInstaller::class
    // Lookups of EnterpriseLicenseLimitStatusProvider get this same manager instance.
    singleOf(::EnterpriseLicenseLimitStatusManager) bind EnterpriseLicenseLimitStatusProvider::class
    singleOf(::EnterpriseServerReachabilityChecker)
    singleOf(::EnterpriseFleetInfoFileEditor)
    // This is qualified as "enterprise". A lookup without that qualifier does not resolve this
    // definition.
    single(named("enterprise")) { new(::IntelliJPluginVerifier) }
    // The loaded-plugins client, the ETag fetcher and HttpUtilsConnector are plain singletons,
    // each built with its constructor parameters resolved by type.
    singleOf(::EnterpriseIntelliJToolLoadedPluginsClient)
    singleOf(::EnterprisePluginETagFetcher)
    singleOf(::HttpUtilsConnector)
    // The factory is registered apart from the three cache managers and is not bound as
    // EnterpriseCacheManager.
    singleOf(::EnterpriseCacheManagerFactory)
    // Bound as ToolConfigurator, so it answers that type as well as its own class.
    singleOf(::EnterpriseToolConfigurator) bind ToolConfigurator::class
    // This aliases the existing EnterpriseToolsReconfigurator singleton under a name, rather than
    // building a second reconfigurator.
    single<ToolReconfigurator>(named("disableEnterpriseModeConfigurator")) { get<EnterpriseToolsReconfigurator>() }
    // Lookups of IDESMetrics receive this implementation.
    singleOf(::IDESMetricsImpl) bind IDESMetrics::class
    // Registered by class only, so all callers share one factory instance.
    singleOf(::EnterpriseToolTerminatorFactory)

    // Locations of the enterprise files
    single<Path>(named("enterpriseDirectory")) { get<Path>(named("toolboxDirectory")) / "enterprise" }
    // Every enterprise file sits under the enterpriseDirectory path. For example, a
    // toolboxDirectory of T gives T/enterprise/autoInstalledTools.json, and the files below follow
    // the same pattern. Changing "enterprise" on the line above moves all of them together.
    single<Path>(named("autoInstalledToolsCache")) { get<Path>(named("enterpriseDirectory")) / "autoInstalledTools.json" }
    // Each file path is a separate named single computed once. A Path lookup must use the exact
    // name, such as feedFilterCache, which differs from the file name feedFilter.json.
    single<Path>(named("feedFilterCache")) { get<Path>(named("enterpriseDirectory")) / "feedFilter.json" }
    single<Path>(named("toolboxSettingsStorage")) { get<Path>(named("enterpriseDirectory")) / "toolboxSettings.json" }
    single<Path>(named("fleetInfo")) { get<Path>(named("enterpriseDirectory")) / "fleetInfo.json" }
    // Named enterpriseServices, while the file on disk is services.json.
    single<Path>(named("enterpriseServices")) { get<Path>(named("enterpriseDirectory")) / "services.json" }
}
