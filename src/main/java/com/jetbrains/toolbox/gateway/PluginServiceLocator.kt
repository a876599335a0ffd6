/*
 * Builds a private dependency container for one plugin and answers the plugin's service lookups
 * from it. Most entries are built lazily when first requested, and many simply forward to objects
 * in the application-wide container reached through appKoin. The rest wrap those objects together
 * with the plugin's id, settings, secrets, data directory and a coroutine scope that is shared by
 * all services and supervised. getService and tryGetService resolve services by Java class.
 * getAuthManager builds a new auth manager chain on each call and registers it with the protocol
 * handler. Uncaught coroutine failures in the shared scope are logged through
 * handlePluginException.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.accounts.CachingAuthManager
import com.jetbrains.toolbox.accounts.PluginSecureToken
import com.jetbrains.toolbox.accounts.keychain.KeychainAuthManager
import com.jetbrains.toolbox.accounts.oauth.ClientProvider
import com.jetbrains.toolbox.api.core.PluginSecretStore
import com.jetbrains.toolbox.api.core.PluginSettingsStore
import com.jetbrains.toolbox.api.core.ServiceLocator
import com.jetbrains.toolbox.api.core.auth.Account
import com.jetbrains.toolbox.api.core.auth.PluginAuthInterface
import com.jetbrains.toolbox.api.core.auth.PluginAuthManager
import com.jetbrains.toolbox.api.core.os.LocalDesktopManager
import com.jetbrains.toolbox.api.localization.LocalizableStringFactory
import com.jetbrains.toolbox.api.remoteDev.connection.ClientHelper
import com.jetbrains.toolbox.api.remoteDev.connection.RemoteToolsHelper
import com.jetbrains.toolbox.api.remoteDev.connection.ToolboxProxySettings
import com.jetbrains.toolbox.api.remoteDev.logs.LogCollector
import com.jetbrains.toolbox.api.remoteDev.ssh.validation.SshConnectionValidator
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentStateColorPalette
import com.jetbrains.toolbox.api.remoteDev.ui.EnvironmentUiPageManager
import com.jetbrains.toolbox.api.ui.ToolboxUi
import com.jetbrains.toolbox.gateway.auth.PluginAccountProviderImpl
import com.jetbrains.toolbox.gateway.auth.PluginAuthManagerImpl
import com.jetbrains.toolbox.gateway.auth.PluginTokenRefresher
import com.jetbrains.toolbox.gateway.deploy.DeployProcess
import com.jetbrains.toolbox.gateway.deploy.JbrDistributionProvider
import com.jetbrains.toolbox.gateway.deploy.ssh.SshToolboxAgentDeployer
import com.jetbrains.toolbox.gateway.hints.EnvironmentHintService
import com.jetbrains.toolbox.gateway.hints.EnvironmentHintServiceImpl
import com.jetbrains.toolbox.gateway.impl.DialogServiceImpl
import com.jetbrains.toolbox.gateway.impl.EnvironmentUiPageManagerImpl
import com.jetbrains.toolbox.gateway.impl.LogCollectorImpl
import com.jetbrains.toolbox.gateway.impl.ToolPathRegisterServiceImpl
import com.jetbrains.toolbox.gateway.impl.ToolboxUiImpl
import com.jetbrains.toolbox.gateway.localization.LocalizableStringFactoryImpl
import com.jetbrains.toolbox.gateway.localization.PluginI18nManagerImpl
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.gateway.pluginImpl.ClientHelperImpl
import com.jetbrains.toolbox.gateway.pluginImpl.ClientProgressAggregator
import com.jetbrains.toolbox.gateway.pluginImpl.RemoteToolsHelperImpl
import com.jetbrains.toolbox.gateway.pluginImpl.ToolboxProxySettingsImpl
import com.jetbrains.toolbox.gateway.ssh.SshConnectionService
import com.jetbrains.toolbox.gateway.ssh.configImport.ImportedSshConfigProvider
import com.jetbrains.toolbox.gateway.ssh.configImport.OpenSshImportedConfigsProviderFactory
import com.jetbrains.toolbox.gateway.ssh.configImport.intellij.IntellijSshConfigManager
import com.jetbrains.toolbox.gateway.ssh.configImport.intellij.IntellijSshConfigProviderImpl
import com.jetbrains.toolbox.gateway.ssh.configImport.openssh.OpenSshImportedConfigsProviderImpl
import com.jetbrains.toolbox.gateway.ssh.validation.SshConnectionValidatorImpl
import com.jetbrains.toolbox.gateway.tools.ToolHintParser
import com.jetbrains.toolbox.gateway.wrapper.IdeConnectionRequestHandler
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.DialogManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.network.BasicDownloadManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.currentMdcContext

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

import kotlinx.datetime.Clock

import okio.FileSystem
import okio.Path

import org.koin.core.Koin
import org.koin.core.component.KoinComponent
import org.koin.core.parameter.parametersOf
import org.koin.dsl.binds
import org.koin.dsl.bind
import org.koin.dsl.koinApplication
import org.koin.dsl.module

import org.tinylog.kotlin.Logger

class PluginServiceLocator(private val pluginId: PluginId,
                           private val pluginScope: CoroutineScope,
                           private val pluginSettingsStore: PluginSettingsStore,
                           private val pluginSecretStore: PluginSecretStore,
                           private val pluginDataDirectory: Path,
                           private val clientProgressAggregator: ClientProgressAggregator,
                           private val remoteLogCollector: RemoteDevLogArchiveCollector,
                           private val pluginClassLoader: ClassLoader): ServiceLocator, KoinComponent {
  /**
   * Resolved once, on first use, from the global Koin context, then reused by every module
   * definition that needs an application-level object.
   */
  private val appKoin: Koin by lazy { getKoin() }

  /**
   * Definitions are resolved lazily, so one entry can depend on another defined further down. A
   * single is built once per locator, while a factory is rebuilt on every lookup.
   */
  private val myKoinModule = module {
    single<PluginId> { pluginId }
    // Wraps the plugin's id string, so provider-scoped services receive the same identifier the
    // plugin was registered under.
    single<DevEnvironmentProviderId> { DevEnvironmentProviderId(pluginId.id) }
    // Child of the plugin scope: failures are supervised and reported instead of cancelling siblings
    single<CoroutineScope> {
      // Catches exceptions that escape coroutines launched in this scope and hands them to
      // handlePluginException instead of letting them propagate further.
      val exceptionHandler = CoroutineExceptionHandler { context, throwable ->
        handlePluginException(context, throwable)
      }
      // The parent is the plugin scope's Job, so cancelling the plugin scope also cancels this
      // one, while a failing child cancels neither its siblings nor the plugin scope. If the
      // plugin scope has no Job, the SupervisorJob has no parent.
      val context = SupervisorJob(pluginScope.coroutineContext[Job]) + exceptionHandler
      // A plugin scope named "X" yields "Service locator for X". Without a name,
      // EmptyCoroutineContext adds nothing.
      val name = pluginScope.coroutineContext[CoroutineName]?.let { CoroutineName("Service locator for ${it.name}") } ?: EmptyCoroutineContext
      // Appends whatever currentMdcContext() derives from the plugin scope's context, so
      // coroutines here inherit it.
      CoroutineScope(context + name + pluginScope.coroutineContext.currentMdcContext())
    }
    single<Clock> { Clock.System }
    single<FileSystem> { FileSystem.SYSTEM }
    // Declared as a factory, so each lookup asks the application container again rather than
    // caching the instance here.
    factory<DownloadManager> { appKoin.get<DownloadManager>() }
    // Combines application-level managers with this plugin's progress aggregator and the
    // supervised scope.
    single<ClientHelper> { ClientHelperImpl(get<DevEnvironmentProviderId>(), appKoin.get<ToolCounterpartManager>(), appKoin.get<ToolStateManager>(), appKoin.get<IdeConnectionRequestHandler>(), clientProgressAggregator, coroutineScope = get<CoroutineScope>(), toolManager = appKoin.get()) }
    single<PluginSettingsStore> { pluginSettingsStore }
    single<PluginSecretStore> { pluginSecretStore }
    single<RemoteDevLogArchiveCollector> { remoteLogCollector }
    // Builds a fresh DevEnvironmentProviderId from the same id, which carries the same value as
    // the registered one.
    single<LogCollector> { LogCollectorImpl(DevEnvironmentProviderId(pluginId.id), remoteLogCollector, get<CoroutineScope>()) }
    single<EnvironmentUiPageManager> { EnvironmentUiPageManagerImpl(get<PluginId>().id, appKoin.get<UIGlobalState>(), appKoin.get<DevEnvironmentManager>(), get<CoroutineScope>()) }
    single<ToolboxUi> { ToolboxUiImpl(get<PluginId>(), appKoin.get<UIGlobalState>(), appKoin.get<WindowManager>(), appKoin.get<GatewayDialogHandlerImpl>(), appKoin.get<SnackbarManager>(), get<CoroutineScope>(), appKoin.get<I18n>()) }
    single<LocalDesktopManager> { appKoin.get<LocalDesktopManager>() }
    single<com.jetbrains.toolbox.api.core.diagnostics.Logger> { LoggerImpl() }
    single<SshConnectionValidator> { SshConnectionValidatorImpl(get<DevEnvironmentProviderId>(), appKoin.get<SshConnectionService>()) }
    // Parameterised by a config path string, with a new provider built per request.
    factory { params -> OpenSshImportedConfigsProviderImpl(params.get<String>(), get<FileSystem>()) }
    single<OpenSshImportedConfigsProviderFactory> {
      // Turns each configPath into a lookup of the factory above, passing the path through
      // parametersOf, so every call yields a separate provider for that path.
      OpenSshImportedConfigsProviderFactory { configPath -> get<OpenSshImportedConfigsProviderImpl> { parametersOf(configPath) } }
    }
    // Depends on the SshToolboxAgentDeployer single defined below, which works because resolution
    // happens at lookup time.
    single { DeployProcess(get<SshToolboxAgentDeployer>(), get<CoroutineScope>()) }
    single<ToolboxAgentDistributionProvider> { appKoin.get<ToolboxAgentDistributionProvider>() }
    single { SshToolboxAgentDeployer(get<FileSystem>(), appKoin.get<ToolboxAgentDistributionProvider>(), appKoin.get<JbrDistributionProvider>(), get<DownloadManager>()) }
    // Receives pluginScope directly rather than the supervised scope, and is also given the
    // plugin's class loader.
    single { PluginI18nManagerImpl(appKoin.get<SettingsManager>(), pluginScope, pluginClassLoader) }
    single<LocalizableStringFactory> { LocalizableStringFactoryImpl(get<PluginI18nManagerImpl>()) }
    single<ToolboxProxySettings> { ToolboxProxySettingsImpl(appKoin.get<SettingsManager>(), appKoin.get<DownloadManager>(), get<CoroutineScope>()) }
    single<EnvironmentStateColorPalette> { appKoin.get<EnvironmentStateColorPalette>() }
    // One shared instance answers lookups for both the interface and the implementation class.
    single { EnvironmentHintServiceImpl() } binds arrayOf(EnvironmentHintService::class, EnvironmentHintServiceImpl::class)
    single { IntellijSshConfigProviderImpl(appKoin.get<IntellijSshConfigManager>()) } bind ImportedSshConfigProvider::class
    // Takes the application-level CoroutineScope, not the plugin's scope.
    single { ToolPathRegisterServiceImpl(get<DevEnvironmentProviderId>().id, appKoin.get<DevEnvironmentManager>(), appKoin.get<CoroutineScope>()) } bind ToolPathRegisterService::class
    single { DialogServiceImpl(appKoin.get<DialogManager>(), get<CoroutineScope>()) } bind DialogService::class
    // Like the i18n manager, this is given pluginScope itself.
    single { RemoteToolsHelperImpl(get<DevEnvironmentProviderId>().id, appKoin.get<DevEnvironmentManager>(), appKoin.get<ToolHintParser>(), pluginScope) } bind RemoteToolsHelper::class
    single<CustomLaunchService> { appKoin.get<CustomLaunchService>() }
  }

  /**
   * An isolated Koin application that is not started globally, so these definitions stay private
   * to this locator and each locator holds its own set.
   */
  private val myKoin = koinApplication {
    modules(myKoinModule)
  }

  /**
   * Returns null when no definition matches the exact class, which is either the registered type
   * or a type added through bind or binds.
   */
  fun <T : Any> tryGetService(clazz: Class<T>): T? {
    return myKoin.koin.getOrNull<T>(clazz.kotlin)
  }

  /**
   * Fails with IllegalStateException, naming both the class and the plugin, when tryGetService
   * finds nothing.
   */
  override fun <T : Any> getService(serviceClass: Class<T>): T =
    tryGetService(serviceClass) ?: error("No service ${serviceClass.name} for plugin ${pluginId.id}")

  /**
   * Builds a keychain-backed store wrapped in a cache, places it inside an account provider, and
   * then inside the plugin auth manager. Tokens are refreshed through the plugin's own refresh
   * configuration.
   */
  override fun <A : Account, LoginConfiguration> getAuthManager(
    accountClass: Class<A>,
    displayName: String,
    pluginAuthInterface: PluginAuthInterface<A, LoginConfiguration>
  ): PluginAuthManager<A, LoginConfiguration> {
    val redirectPaths = "${pluginId.id}/auth"
    val redirectUri = "jetbrains://gateway/$redirectPaths"
    val downloadManager = appKoin.get<BasicDownloadManager>()
    // Comes from this locator's container, which yields Clock.System.
    val timeProvider = getService(Clock::class.java)
    // Resolves to the file accounts.json directly inside the plugin's data directory.
    val accountsDirectory = pluginDataDirectory.resolve("accounts.json")
    // Each call appends one more manager to the protocol handler's pluginAuthManagers, so repeated
    // calls register several managers for the same plugin.
    return PluginAuthManagerImpl(
      PluginAccountProviderImpl(
        pluginId.id,
        displayName,
        redirectPaths,
        downloadManager,
        timeProvider,
        appKoin.get<ClientProvider>(),
        pluginScope,
        redirectUri,
        CachingAuthManager(
          KeychainAuthManager(
            pluginId.id,
            appKoin.get<Keychain>(),
            PluginTokenRefresher(
              displayName,
              downloadManager,
              timeProvider,
            ) { pluginAuthInterface.createRefreshConfig(it) },
            PluginSecureToken.serializer(),
            timeProvider
          ),
          false,
          pluginScope
        ),
        pluginAuthInterface,
      ),
      accountClass,
      accountsDirectory,
      FileSystem.SYSTEM,
    AuthManagerConfigurationSerializer(pluginId, pluginAuthInterface),
      downloadManager,
      pluginScope,
    ).also { appKoin.get<GatewayProtocolHandler>().pluginAuthManagers += it }
  }

  /**
   * Only logs the error together with the coroutine context, without rethrowing. The supervised
   * scope and its other coroutines keep running.
   */
  internal fun handlePluginException(context: CoroutineContext, throwable: Throwable) {
    Logger.error(throwable, "Exception from plugin ${pluginId.id} in $context")
  }
}
