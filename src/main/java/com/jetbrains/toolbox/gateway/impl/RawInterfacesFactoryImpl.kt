/*
 * Builds the bundle of interfaces the rest of the app uses to talk to one connected environment:
 * RPC service proxies obtained from the client, and local managers wrapped around them. A
 * background configuration push starts first and runs alongside the returned object, so callers
 * may use the object before configuration ends. Services that more than one member needs are
 * created once and shared through locals; the others are requested from the client where their
 * property is initialised. The scope passed in serves both as the scope of that background work
 * and as the object's connectionScope.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.agentNetworkApi.data.NetworkDataService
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
import com.jetbrains.toolbox.api.remoteDev.connection.HostTunnelConnector
import com.jetbrains.toolbox.environment.EnvironmentDescriptorManager
import com.jetbrains.toolbox.fleet.FleetProtocolHandler
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.RawInterfaces
import com.jetbrains.toolbox.gateway.RawInterfacesFactory
import com.jetbrains.toolbox.gateway.ToolCounterpartManager
import com.jetbrains.toolbox.gateway.ToolToConnectionAssociationManager
import com.jetbrains.toolbox.gateway.config.RemoteProxyPasswordStore
import com.jetbrains.toolbox.gateway.config.RemoteProxyPasswordStoreImpl
import com.jetbrains.toolbox.gateway.config.RemoteToolboxConfigurationManager
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.gateway.methods.HostConnectionMethods
import com.jetbrains.toolbox.gateway.utils.RemoteDataManager
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.rpc.ToolboxKrpcClient
import com.jetbrains.toolbox.tools.IntellijToolBuildQuery
import com.jetbrains.toolbox.tools.ToolLaunchManager
import com.jetbrains.toolbox.tools.ToolSettingsManager
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.logs.ToolLogCollector
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.rpc.withService
import org.tinylog.kotlin.Logger

/**
 * Builds the interfaces of a connected environment: the agent's services reached through the RPC
 * client, and the local managers that present them like the local ones. Each connection also
 * hands the remote side this machine's account and proxy configuration.
 */
internal class RawInterfacesFactoryImpl(
    private val hostConnectionMethods: HostConnectionMethods,
    private val availableToolProvider: AvailableToolProvider,
    private val fleetProtocolHandler: FleetProtocolHandler,
    private val toolCounterpartManager: ToolCounterpartManager,
    private val remoteLogCollector: ToolLogCollector,
    private val i18n: StateFlow<I18n>,
    private val configurationManager: RemoteToolboxConfigurationManager,
    private val toolToConnectionAssociationManager: ToolToConnectionAssociationManager,
    private val remoteDevLogArchiveCollector: RemoteDevLogArchiveCollector,
    private val keychain: Keychain,
    private val coroutineScope: CoroutineScope,
    private val imageManager: ImageManager,
) : RawInterfacesFactory {

    /**
     * Called once per connection; the returned object captures rpcClient, tunnelConnector and
     * scope, so its members act on that connection and no other.
     */
    override fun createRawInterfaces(
        devEnvironment: DevEnvironment,
        rpcClient: ToolboxKrpcClient,
        tunnelConnector: HostTunnelConnector,
        scope: CoroutineScope
    ): RawInterfaces {
        // The configuration push runs in the connection scope, so it is cancelled with that scope;
        // this method does not wait for it.
        scope.launch {
            try {
                configurationManager.configure(rpcClient, devEnvironment)
            } catch (e: Exception) {
                // A failed push is only logged: the interfaces are returned either way, and
                // nothing here retries the push.
                Logger.warn(e, "Failed to configure environment ${devEnvironment.id}")
            }
        }
        // These proxies are held in locals because both the object's properties and the managers
        // built below use them, so each of them is one shared instance.
        val toolService = rpcClient.withService<ToolManipulationService>()
        val progressService = rpcClient.withService<NetworkProgressStateService>()
        val settings = rpcClient.withService<SettingsService>()
        val logsCollector = rpcClient.withService<LogsCollectorService>()
        val launcherService = rpcClient.withService<ToolLauncherService>()
        // One data manager per connection, shared by remoteDataManager and by every tool state
        // manager created later through getToolStateManager.
        val dataManager = RemoteDataManagerImpl(rpcClient.withService<NetworkDataService>(), scope, imageManager)
        // The tunnel connector is wrapped in a new MutableStateFlow holding just this connector,
        // and the association with connections is created for this environment id in the
        // environment's scope.
        val launchManager = RemoteToolLaunchManager(
            devEnvironment.id, devEnvironment.name, MutableStateFlow(tunnelConnector), launcherService,
            availableToolProvider, devEnvironment.toolProcessManager, fleetProtocolHandler, hostConnectionMethods,
            toolToConnectionAssociationManager.create(devEnvironment.id, devEnvironment.environmentScope),
            scope, devEnvironment.environmentScope
        )
        return object : RawInterfaces {
            override val remoteToolService: ToolManipulationService = toolService
            override val projectManipulationService: ProjectManipulationService = rpcClient.withService()
            override val progressStateService: NetworkProgressStateService = progressService
            // Qualified with the outer class because, inside this object, the bare name would
            // refer to the property being declared.
            override val toolCounterpartManager: ToolCounterpartManager = this@RawInterfacesFactoryImpl.toolCounterpartManager
            override val toolProcessService: ToolProcessService = rpcClient.withService()
            override val toolLauncherService: ToolLauncherService = launcherService
            // Built from the keychain together with this environment's id.
            override val remoteProxyPasswordStore: RemoteProxyPasswordStore = RemoteProxyPasswordStoreImpl(keychain, devEnvironment.id)
            override val settingsService: SettingsService = settings
            override val diskUsageService: DiskUsageService = rpcClient.withService()
            override val logsCollectorService: LogsCollectorService = logsCollector
            override val tunnelConnector: HostTunnelConnector = tunnelConnector
            override val pluginApiToolPathProviderService: PluginApiToolPathProviderService = rpcClient.withService()

            // The parameter shadows the connection scope, so this descriptor manager lives in
            // whatever scope the caller passes, unlike environmentDescriptorManagerUnsafe below.
            override fun getEnvironmentDescriptorManager(scope: CoroutineScope): EnvironmentDescriptorManager =
                RemoteEnvironmentDescriptorManager.safe(settings, scope)

            // Each call builds a new RemoteToolStateManager, but all of them share the same tool
            // service, progress service and data manager; the bare toolCounterpartManager and
            // connectionScope here resolve to this object's own properties.
            override fun getToolStateManager(scope: CoroutineScope): ToolStateManager =
                RemoteToolStateManager(toolService, progressService, dataManager, toolCounterpartManager, i18n, connectionScope, scope)

            // A new settings manager per call, with a fresh ToolSettingsService proxy each time,
            // running in the given scope.
            override fun getToolSettingsManager(scope: CoroutineScope): ToolSettingsManager =
                RemoteToolSettingsManager.safe(
                    devEnvironment.id, rpcClient.withService<ToolSettingsService>(), toolService, logsCollector,
                    toolCounterpartManager, remoteLogCollector, remoteDevLogArchiveCollector, scope
                )

            override val toolLaunchManager: ToolLaunchManager = launchManager
            override val remoteDataManager: RemoteDataManager = dataManager
            // Built once, in the connection scope, when the object is created;
            // getEnvironmentDescriptorManager instead builds one per call through safe.
            override val environmentDescriptorManagerUnsafe: EnvironmentDescriptorManager =
                RemoteEnvironmentDescriptorManager.unsafe(settings, scope)
            override val remoteIdeaToolBuildQuery: IntellijToolBuildQuery =
                RemoteIntellijToolBuildQuery(rpcClient.withService<IntellijToolBuildQueryService>())
            override val rawRpcClient: ToolboxKrpcClient = rpcClient
            // The same scope that the configuration push and the launch manager run in.
            override val connectionScope: CoroutineScope = scope
        }
    }
}
