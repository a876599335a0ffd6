/*
 * Builds the app's wrapper for one plugin. create() gives each plugin a supervisor scope under the
 * app scope and a service locator bound to that plugin's settings, secrets, data directory and
 * class loader. It then instantiates the plugin's entry class and keeps a list of environment
 * wrappers in step with the plugin's environment list. One connection factory is built per plugin
 * and shared by all its environments; each environment gets its own child scope, so closing one
 * environment leaves the plugin running.
 */
package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.api.core.util.LoadableState
import com.jetbrains.toolbox.api.remoteDev.RemoteDevExtension
import com.jetbrains.toolbox.api.remoteDev.RemoteProviderEnvironment
import com.jetbrains.toolbox.api.remoteDev.environments.ManualEnvironmentContentsView
import com.jetbrains.toolbox.gateway.DevEnvironmentActionProvider
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.DialogService
import com.jetbrains.toolbox.gateway.ExtensionJson
import com.jetbrains.toolbox.gateway.PluginDataDirectoryProvider
import com.jetbrains.toolbox.gateway.PluginSecretStoreProvider
import com.jetbrains.toolbox.gateway.PluginServiceLocator
import com.jetbrains.toolbox.gateway.PluginsSettingsProvider
import com.jetbrains.toolbox.gateway.RawInterfacesFactory
import com.jetbrains.toolbox.gateway.ToolToConnectionAssociationManager
import com.jetbrains.toolbox.gateway.deploy.DeployProcess
import com.jetbrains.toolbox.gateway.hints.EnvironmentHintServiceImpl
import com.jetbrains.toolbox.gateway.impl.ClientConnectionTracker
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.gateway.pluginImpl.ClientProgressAggregator
import com.jetbrains.toolbox.gateway.project.RemoteProjectListUpdateListener
import com.jetbrains.toolbox.gateway.ssh.SshConnectionService
import com.jetbrains.toolbox.gateway.ssh.SshDiagnosticInfoCollectorFactory
import com.jetbrains.toolbox.gateway.ssh.SshPasswordStore
import com.jetbrains.toolbox.jbclient.clientLink.JBClientConnectionHandleManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.rpc.RemoteToolboxClientFactory
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * Loads a plugin's entry class from its class loader, makes its provider with a service locator
 * of its own, and wraps the provider and each of its environments for the app.
 */
class JavaPluginApiWrapperFactory(
    private val clientFactory: RemoteToolboxClientFactory,
    private val pluginsSettingsProvider: PluginsSettingsProvider,
    private val rawInterfacesFactory: RawInterfacesFactory,
    private val pluginSecretStoreProvider: PluginSecretStoreProvider,
    private val pluginDataDirectoryProvider: PluginDataDirectoryProvider,
    private val windowManager: WindowManager,
    private val remoteLogCollector: RemoteDevLogArchiveCollector,
    private val projectListUpdateListeners: List<RemoteProjectListUpdateListener>,
    private val sshPasswordStore: SshPasswordStore,
    private val sshConnectionService: SshConnectionService,
    private val actionProviders: List<DevEnvironmentActionProvider>,
    private val coroutineScope: CoroutineScope,
    private val statisticsManager: StatisticsManager,
    private val clientHandleManager: JBClientConnectionHandleManager,
    private val toolToConnectionAssociationManager: ToolToConnectionAssociationManager,
    private val clientConnectionTracker: ClientConnectionTracker,
    private val dialogService: DialogService,
    private val sshDiagnosticInfoCollectorFactory: SshDiagnosticInfoCollectorFactory,
) {
    /**
     * One aggregator is shared by every plugin this factory creates.
     */
    private val clientProgressAggregator = ClientProgressAggregator()

    /**
     * [className] names the plugin's [RemoteDevExtension]; it is loaded through [classLoader].
     */
    fun create(extension: ExtensionJson, className: String, classLoader: ClassLoader): JavaPluginApiEnvironmentProviderWrapper {
        val pluginId = extension.id
        val providerId = DevEnvironmentProviderId(pluginId.id)
        // The SupervisorJob keeps one failing plugin coroutine from cancelling the rest, and its
        // parent, the app scope's Job, ends the plugin when the app scope ends.
        val pluginScope = CoroutineScope(SupervisorJob(coroutineScope.coroutineContext[Job]) + CoroutineName("Plugin ${pluginId.id}"))
        val serviceLocator = PluginServiceLocator(
            pluginId,
            pluginScope,
            pluginsSettingsProvider.forPlugin(pluginId.id),
            pluginSecretStoreProvider.forPlugin(pluginId),
            pluginDataDirectoryProvider.forPlugin(pluginId),
            clientProgressAggregator,
            remoteLogCollector,
            classLoader,
        )
        // The entry class must have a no-argument constructor; a missing class, a missing
        // constructor or a wrong type throws out of create().
        val entry = Class.forName(className, true, classLoader).getDeclaredConstructor().newInstance() as RemoteDevExtension
        val provider = entry.createRemoteProviderPluginInstance(serviceLocator)
        // The deploy process comes from the plugin's own locator; the other dependencies are
        // app-wide.
        val connectionFactory = EnvironmentConnectionFactoryImpl(
            serviceLocator.getService(DeployProcess::class.java), sshConnectionService, clientFactory, rawInterfacesFactory, statisticsManager,
        )

        val environments = MutableStateFlow<List<JavaPluginApiEnvironmentWrapper>>(emptyList())
        val loading = MutableStateFlow(true)
        // Wrappers are reused by environment id, so a listed environment keeps its connection;
        // e.g. lists [a, b] then [b, c] reuse b, wrap c and close a.
        pluginScope.launch {
            provider.environments.collect { state ->
                val listed = (state as? LoadableState.Value)?.value
                // Any state other than a loaded value counts as loading and is treated as an empty
                // list, so every earlier wrapper is closed.
                loading.value = listed == null
                val known = environments.value.associateBy { it.id.environmentId }
                val wrapped = listed.orEmpty().map { environment ->
                    known[environment.id] ?: wrap(providerId, environment, connectionFactory, pluginScope)
                }
                // Environments that the plugin no longer lists end with their scope.
                (known.values - wrapped.toSet()).forEach { it.close() }
                environments.value = wrapped
            }
        }
        Logger.info("Plugin ${pluginId.id} ${extension.version} loaded from $className")
        // The hint service also comes from the plugin's own locator.
        return JavaPluginApiEnvironmentProviderWrapper(
            providerId,
            pluginScope,
            provider,
            extension,
            environments,
            loading,
            serviceLocator.getService(EnvironmentHintServiceImpl::class.java),
            ProviderVisibilityManagerImpl(provider, windowManager, pluginScope),
        )
    }

    /**
     * The environment scope is a supervised child of the plugin scope, so closing the wrapper
     * cancels only that environment, while the plugin scope ending ends all of them.
     */
    private fun wrap(
        providerId: DevEnvironmentProviderId,
        environment: RemoteProviderEnvironment,
        connectionFactory: EnvironmentConnectionFactory,
        pluginScope: CoroutineScope,
    ): JavaPluginApiEnvironmentWrapper {
        val environmentScope = CoroutineScope(SupervisorJob(pluginScope.coroutineContext[Job]) + CoroutineName("Environment ${environment.id}"))
        val wrapper = JavaPluginApiEnvironmentWrapper(
            providerId, environment, connectionFactory, clientHandleManager, clientConnectionTracker,
            toolToConnectionAssociationManager, environmentScope, actionProviders,
        )
        // Projects that the plugin knows for the environment reach the project list.
        environmentScope.launch {
            // Only manual contents views are forwarded; for any other view the coroutine ends at
            // once.
            val contents = environment.getContentsView() as? ManualEnvironmentContentsView ?: return@launch
            contents.projectListState.collect { state ->
                val projects = (state as? LoadableState.Value)?.value ?: return@collect
                projectListUpdateListeners.forEach { it.onProjectListUpdated(wrapper.id, projects) }
            }
        }
        return wrapper
    }
}
