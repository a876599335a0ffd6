/*
 * Wires the RPC layer for both the agent and the client in Koin. Shared modules provide the
 * serializers under the RPC qualifier, the agent version string and a handshake that advertises
 * exactly that version. The server module registers each agent service through rpcService, which
 * wraps a constructor lambda in a ToolboxRPCFactory under a qualifier made from the service's
 * class name. The server then receives all such factories through getAll. The client module builds
 * a fresh client for each request from runtime parameters and exposes that through
 * RemoteToolboxClientFactory.
 */
package com.jetbrains.toolbox.rpc

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.agentNetworkApiUtils.AgentNetworkApiInfoProvider
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.agentNetworkApi.data.NetworkDataService
import com.jetbrains.toolbox.agentNetworkApi.event.EventService
import com.jetbrains.toolbox.gateway.remote.JBAuthenticationService
import com.jetbrains.toolbox.gateway.remote.SnackbarService
import com.jetbrains.toolbox.rpc.server.JBAuthenticationServiceImpl
import com.jetbrains.toolbox.agentNetworkApi.enterprise.EnterpriseAuthenticationService
import com.jetbrains.toolbox.rpc.server.EnterpriseAuthenticationServiceImpl
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.rpc.server.AgentSnackbars
import com.jetbrains.toolbox.rpc.server.SnackbarServiceImpl
import org.koin.dsl.bind
import com.jetbrains.toolbox.rpc.server.AgentEvents
import com.jetbrains.toolbox.rpc.server.EventServiceImpl
import org.koin.dsl.binds
import com.jetbrains.toolbox.agentNetworkApi.logs.LogService
import com.jetbrains.toolbox.agentNetworkApi.logs.LogsCollectorService
import com.jetbrains.toolbox.agentNetworkApi.progress.NetworkProgressStateService
import com.jetbrains.toolbox.agentNetworkApi.projects.ProjectManipulationService
import com.jetbrains.toolbox.agentNetworkApi.settings.DiskUsageService
import com.jetbrains.toolbox.agentNetworkApi.settings.SettingsService
import com.jetbrains.toolbox.agentNetworkApi.tools.IntellijToolBuildQueryService
import com.jetbrains.toolbox.agentNetworkApi.tools.PluginApiToolPathProviderService
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolLauncherService
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolManipulationService
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolProcessService
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolSettingsService
import com.jetbrains.toolbox.rpc.server.AgentDataStore
import com.jetbrains.toolbox.rpc.server.AgentProgressStore
import com.jetbrains.toolbox.rpc.server.DiskUsageServiceImpl
import com.jetbrains.toolbox.rpc.server.IntellijToolBuildQueryServiceImpl
import com.jetbrains.toolbox.rpc.server.PluginApiToolPathProviderServiceImpl
import com.jetbrains.toolbox.rpc.server.LogServiceImpl
import com.jetbrains.toolbox.rpc.server.LogsCollectorServiceImpl
import com.jetbrains.toolbox.rpc.server.NetworkDataServiceImpl
import com.jetbrains.toolbox.rpc.server.NetworkProgressStateServiceImpl
import com.jetbrains.toolbox.rpc.server.ProjectManipulationServiceImpl
import com.jetbrains.toolbox.rpc.server.SettingsServiceImpl
import com.jetbrains.toolbox.rpc.server.ToolLauncherServiceImpl
import com.jetbrains.toolbox.rpc.server.ToolManipulationServiceImpl
import com.jetbrains.toolbox.rpc.server.ToolProcessServiceImpl
import com.jetbrains.toolbox.rpc.server.ToolSettingsServiceImpl
import kotlin.coroutines.CoroutineContext
import kotlin.reflect.KClass
import kotlinx.rpc.annotations.Rpc
import org.koin.core.module.Module
import org.koin.core.scope.Scope
import com.jetbrains.toolbox.manager.DialogManager
import com.jetbrains.toolbox.settings.SettingsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.datetime.Clock
import kotlinx.serialization.modules.SerializersModule
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.StringQualifier
import org.koin.core.qualifier.named
import org.koin.dsl.module

private val serializersModule = module {
  // Exposes the channel serializers under the RPC qualifier.
  single<SerializersModule>(named(RpcSerializer.Rpc)) { get(named("channelSerializers")) }
}

val agentVersionName: StringQualifier = named("agentVersion")
/**
 * This qualifier keeps the strict provider apart from the unqualified default provider that it
 * wraps.
 */
private val withStrictAgentVersion = named("withStrictAgentVersion")

private val rpcCoreModule = module {
  single<String>(agentVersionName) {
    // Snapshot builds report their build identifier; other builds report the numeric build number.
    if (Build.isSNAPSHOT) Build.buildIdentifier else Build.buildNumber.toString()
  }

  single<HandshakeProcedure> {
    // The handshake uses the strict provider, so both advertised versions carry this agent's exact
    // version.
    HandshakeProcedure(get<AgentNetworkApiInfoProvider>(withStrictAgentVersion))
  }

  /**
   * The agent version replaces the full version of both the version and the minimal version
   * of the default [AgentNetworkApiInfoProvider].
   */
  single<AgentNetworkApiInfoProvider>(withStrictAgentVersion) {
    // Both lookups run when the singleton is first created. The unqualified get resolves the
    // default provider, which this module does not define itself.
    val agentVersion = get<String>(agentVersionName)
    val versionProvider = get<AgentNetworkApiInfoProvider>()

    object : AgentNetworkApiInfoProvider {
      // Only agentVersion changes in each copy, and the other fields of the default versions stay.
      // With a snapshot build, for example, version and minimalVersion both carry the build
      // identifier.
      override val version: AgentNetworkApiInfoProvider.VersionNumber =
        versionProvider.version.copy(agentVersion = agentVersion)
      override val minimalVersion: AgentNetworkApiInfoProvider.VersionNumber =
        versionProvider.minimalVersion.copy(agentVersion = agentVersion)
    }
  }
}

/**
 * Serves [T] on the agent through [create], which gets the connection's coroutine context.
 */
private inline fun <@Rpc reified T : Any> Module.rpcService(noinline create: Scope.(CoroutineContext) -> T) {
  // The qualifier is "rpc:" plus the fully qualified class name, so each service gets its own
  // singleton of the shared ToolboxRPCFactory type.
  single<ToolboxRPCFactory<*>>(named("rpc:${T::class.qualifiedName}")) {
    // The Koin scope is captured so that create can resolve dependencies later, each time a
    // connection asks for the service.
    val scope = this
    object : ToolboxRPCFactory<T> {
      override val clazz: KClass<T> = T::class
      /**
       * Each call builds a new service instance bound to the given connection context, while the
       * factory itself stays a singleton.
       */
      override fun create(coroutineContext: CoroutineContext): T = scope.create(coroutineContext)
    }
  }
}

val rpcServerModule = module {
  // includes brings in the shared serializer, version and handshake definitions.
  includes(serializersModule, rpcCoreModule)

  // The agent's services, backed by its own managers.
  single { AgentDataStore(get()) }
  single { AgentProgressStore() }
  // One AgentEvents instance also answers lookups for Notifications and UrlHandler.
  single { AgentEvents() } binds arrayOf(Notifications::class, UrlHandler::class)
  // Each rpcService lambda receives the connection's coroutine context as it, and passes it last
  // to the implementation.
  rpcService<EventService> { EventServiceImpl(get(), it) }
  // The I18nManager state is read once, when this singleton is built, and later changes are not
  // passed in here.
  single { AgentSnackbars(get<I18nManager>().state.value) } bind SnackbarManager::class
  rpcService<SnackbarService> { SnackbarServiceImpl(get(), it) }
  rpcService<JBAuthenticationService> { JBAuthenticationServiceImpl(get(), it) }
  rpcService<EnterpriseAuthenticationService> { EnterpriseAuthenticationServiceImpl(get(), get(), get(), it) }
  rpcService<NetworkDataService> { NetworkDataServiceImpl(get(), it) }
  rpcService<NetworkProgressStateService> { NetworkProgressStateServiceImpl(get(), it) }
  rpcService<ToolManipulationService> { ToolManipulationServiceImpl(get(), get(), get(), get(), it) }
  rpcService<ToolSettingsService> { ToolSettingsServiceImpl(get(), get(), it) }
  rpcService<ToolProcessService> { ToolProcessServiceImpl(get(), it) }
  rpcService<SettingsService> { SettingsServiceImpl(get(), get(), it) }
  rpcService<DiskUsageService> { DiskUsageServiceImpl(get(), it) }
  rpcService<ProjectManipulationService> { ProjectManipulationServiceImpl(get(), get(), it) }
  rpcService<IntellijToolBuildQueryService> { IntellijToolBuildQueryServiceImpl(get(), it) }
  rpcService<PluginApiToolPathProviderService> { PluginApiToolPathProviderServiceImpl(get(), get(), it) }
  rpcService<ToolLauncherService> { ToolLauncherServiceImpl(get(), get(), it) }
  rpcService<LogService> { LogServiceImpl(it) }
  // The log collector used here is the one registered under the localLogCollector qualifier.
  rpcService<LogsCollectorService> { LogsCollectorServiceImpl(get(named("localLogCollector")), it) }

  // getAll gathers the registered ToolboxRPCFactory singletons, including one for each rpcService
  // call above.
  single<RemoteToolboxServer> {
    RemoteToolboxServerImpl(
      getAll<ToolboxRPCFactory<*>>(),
      get<HandshakeProcedure>(),
      get<ExitTrigger>(),
      get<CoroutineScope>(),
      get<SettingsManager>().settings,
      get<Clock>(),
    )
  }
}

/**
 * The client side gets the same shared definitions plus clients built per connection.
 */
val rpcClientModule = module {
  includes(serializersModule, rpcCoreModule)

  // A factory, so every request builds a new client; callers must supply a RemoteToolboxProcess, a
  // Boolean and a CoroutineScope.
  factory<RemoteToolboxClient> { parameters ->
    val logMetrics = getOrNull<SettingsManager>()?.settings?.value?.internal?.logTransportMetrics == true
    // Koin's parameters.get picks the value by its type, so the three passed values may come in
    // any order as long as each type appears once.
    val process = parameters.get<RemoteToolboxProcess>()
    val procedure = get<HandshakeProcedure>()
    val supportsRedeploy = parameters.get<Boolean>()
    val trigger = get<ExitTrigger>()
    val scope = parameters.get<CoroutineScope>()
    val manager = get<DialogManager>()
    val settings = get<SettingsManager>().settings
    val clock = get<Clock>()

    RemoteToolboxClientImpl(
      process,
      supportsRedeploy,
      procedure,
      trigger,
      logMetrics,
      settings,
      manager,
      clock,
      scope,
    )
  }

  // Lets callers build a client without using Koin. The argument order differs from create's,
  // which works because the factory reads the parameters by type.
  single<RemoteToolboxClientFactory> {
    object : RemoteToolboxClientFactory {
      /**
       * this@single is the definition's Koin scope, so each call goes back to the factory above
       * and returns a new client.
       */
      override fun create(
        process: RemoteToolboxProcess,
        supportsRedeploy: Boolean,
        scope: CoroutineScope,
      ): RemoteToolboxClient =
        this@single.get<RemoteToolboxClient> { parametersOf(process, scope, supportsRedeploy) }
    }
  }
}
