package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.enterprise.cache.EnterpriseCacheManagerFactory
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseToolsReconfigurator
import com.jetbrains.toolbox.enterprise.machineConfig.EnterpriseMachineConfigRefresher
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginSubscriptionsPathResolver
import com.jetbrains.toolbox.enterprise.rest.AutoInstalledToolV2
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolOptionsProvider
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolboxSupportedVersionProvider
import com.jetbrains.toolbox.enterprise.settings.EnterpriseSettingsRefresher
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.enterprise.settings.service.EnterpriseServiceCache
import com.jetbrains.toolbox.enterprise.settings.toolbox.EnterpriseToolboxForcedSettingsChecker
import com.jetbrains.toolbox.enterprise.settings.toolbox.EnterpriseToolboxSettingsManager
import com.jetbrains.toolbox.enterprise.settings.toolbox.EnterpriseToolboxSettingsManagerImpl
import com.jetbrains.toolbox.enterprise.settings.toolbox.EnterpriseToolboxSettingsStorage
import com.jetbrains.toolbox.enterprise.tools.EnterpriseAutoInstalledToolsCache
import com.jetbrains.toolbox.enterprise.tools.EnterpriseToolInstaller
import com.jetbrains.toolbox.enterprise.vmoptions.CustomVmOptionHandlingStrategy
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsPreprocessor
import com.jetbrains.toolbox.enterprise.vmoptions.XmxNotLessThanVmOptionHandlingStrategy
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.manager.ToolboxVersionUpdateDialogPresenter
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.datetime.Clock
import kotlinx.serialization.builtins.ListSerializer
import okio.FileSystem
import okio.Path
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

// Private factory functions that resolve and construct the enterprise services from the Koin scope.

private fun Scope.createEnterpriseFusAssistantProvider(params: ParametersHolder) = EnterpriseFusAssistantProvider(get<EnterpriseServiceCache>())

/**
 * Every dependency is resolved with get as soon as this runs, so each type must be registered in
 * the scope. Koin throws if any definition is missing. Arguments are positional and must follow
 * the constructor order.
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

/**
 * The installer and the settings services resolve the same CoroutineScope type from this scope.
 */
private fun Scope.createEnterpriseToolInstaller(params: ParametersHolder) = EnterpriseToolInstaller(
    get<ToolManager>(),
    get<AvailableToolProvider>(),
    get<EnterpriseAutoInstalledToolsCache>(),
    get<CoroutineScope>()
)

/**
 * The cache is stored at the path qualified "autoInstalledToolsCache" and is serialized as a list
 * of AutoInstalledToolV2, so the serializer must match what is already written there. An empty
 * list is passed as the last argument to create.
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

/**
 * This strategy takes no dependencies. It only reaches the preprocessor if it is registered so
 * that getAll<CustomVmOptionHandlingStrategy>() finds it.
 */
private fun Scope.createXmxNotLessThanVmOptionHandlingStrategy(params: ParametersHolder) = XmxNotLessThanVmOptionHandlingStrategy()

private fun Scope.createEnterpriseToolboxSettingsManagerImpl(params: ParametersHolder) = EnterpriseToolboxSettingsManagerImpl(
    get<AccountManager>(),
    get<SettingsManager>(),
    get<EnterpriseToolboxSettingsStorage>(),
    get<CoroutineScope>()
)

/**
 * The checker reads both the local SettingsManager and the enterprise settings provider.
 */
private fun Scope.createEnterpriseToolboxForcedSettingsChecker(params: ParametersHolder) = EnterpriseToolboxForcedSettingsChecker(
    get<SettingsManager>(),
    get<EnterpriseToolboxSettingsProvider>()
)

/**
 * Two Path bindings exist, told apart only by their named qualifiers. A misspelled qualifier fails
 * resolution instead of falling back to another path.
 */
private fun Scope.createEnterpriseToolboxSettingsStorage(params: ParametersHolder) = EnterpriseToolboxSettingsStorage(
    get<FileSystem>(),
    get<Path>(named("toolboxSettingsStorage"))
)

private fun Scope.createEnterprisePluginSubscriptionsPathResolver(params: ParametersHolder) =
    EnterprisePluginSubscriptionsPathResolver(get<IntellijDirectoriesPathResolver>())
