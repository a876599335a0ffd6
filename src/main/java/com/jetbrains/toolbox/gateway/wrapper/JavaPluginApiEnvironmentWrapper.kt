/*
 * Bridges a plugin environment to the app's environment model. Most properties pass the plugin's
 * flows straight through; the wrapper itself owns the agent state, the description copy, the raw
 * interfaces and the current connection. Connections start from the plugin's connection requests
 * or from the Connectable and Deployable features, all through connect(), which holds a mutex
 * while it reuses or creates a connection and then awaits the result outside it. A watcher per
 * connection clears the interfaces and runs the plugin's after-disconnect hooks when that
 * connection ends, unless a newer one has replaced it.
 */
package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.remoteDev.EnvironmentVisibilityState
import com.jetbrains.toolbox.api.remoteDev.RemoteEnvironmentAbility
import com.jetbrains.toolbox.api.remoteDev.RemoteProviderEnvironment
import com.jetbrains.toolbox.api.remoteDev.deploy.DeploymentTarget
import com.jetbrains.toolbox.api.remoteDev.deploy.DiagnosticInfoCollector
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentIssue
import com.jetbrains.toolbox.api.remoteDev.states.RemoteEnvironmentState
import com.jetbrains.toolbox.api.ui.actions.ActionDescription
import com.jetbrains.toolbox.api.ui.actions.RunnableActionDescription
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.flatMapState
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentActionProvider
import com.jetbrains.toolbox.gateway.DevEnvironmentContentsState
import com.jetbrains.toolbox.gateway.DevEnvironmentFeature
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.RawInterfaces
import com.jetbrains.toolbox.gateway.ToolToConnectionAssociationManager
import com.jetbrains.toolbox.gateway.ViewContentConfig
import com.jetbrains.toolbox.gateway.impl.ClientConnectionTracker
import com.jetbrains.toolbox.gateway.impl.RemoteToolProcessManager
import com.jetbrains.toolbox.gateway.states.AgentState
import com.jetbrains.toolbox.gateway.states.StandardAgentState
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.jbclient.clientLink.JBClientConnectionHandleManager
import com.jetbrains.toolbox.rpc.TransportStatistics
import com.jetbrains.toolbox.tools.ToolProcessManager
import java.io.Closeable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger

/**
 * Wraps a plugin's [RemoteProviderEnvironment] as a [DevEnvironment]: the plugin asks for a
 * connection through its connection requests, and the connection (agent or SSH deploy) is made
 * here through the [EnvironmentConnectionFactory].
 */
class JavaPluginApiEnvironmentWrapper(
    override val pluginId: DevEnvironmentProviderId,
    private val pluginEnvironment: RemoteProviderEnvironment,
    private val connectionFactory: EnvironmentConnectionFactory,
    clientHandleManager: JBClientConnectionHandleManager,
    clientConnectionTracker: ClientConnectionTracker,
    toolToConnectionAssociationManager: ToolToConnectionAssociationManager,
    override val environmentScope: CoroutineScope,
    actionProviders: List<DevEnvironmentActionProvider> = emptyList(),
) : DevEnvironment, Closeable {

    override val id: DevEnvironmentId = DevEnvironmentId(pluginId, pluginEnvironment.id)

    override val name: StateFlow<String> = pluginEnvironment.nameFlow

    /**
     * An environment without secondary information shows an empty string.
     */
    override val secondaryInformation: String = pluginEnvironment.secondaryInformation ?: ""

    override val state: StateFlow<RemoteEnvironmentState> = pluginEnvironment.state

    /**
     * Starts disconnected; the same flow is handed to every connection created by connect().
     */
    override val agentState: MutableStateFlow<AgentState> = MutableStateFlow(StandardAgentState.Disconnected)

    /**
     * Follows the plugin's description; the connection writes into it too while it deploys.
     */
    override val descriptionState: MutableStateFlow<EnvironmentDescription> = MutableStateFlow(pluginEnvironment.description.value)

    override val basicEnvironmentState: StateFlow<DevEnvironmentContentsState> = MutableStateFlow(DevEnvironmentContentsState(emptyList()))

    /**
     * The plugin's actions, then those that the app adds to every environment.
     */
    private val appActions: List<ActionDescription> by lazy { actionProviders.flatMap { it.getActions(this) } }

    /**
     * Recomputed whenever the plugin's action list or delete action changes; appActions is built
     * once, on first use, and reused for every recombination.
     */
    override val actions: StateFlow<List<ActionDescription>> =
        combineStates(pluginEnvironment.actionsList, pluginEnvironment.deleteActionFlow) { actions, delete ->
            // The plugin's delete, while it offers one, comes last.
            actions + appActions + listOfNotNull(delete?.let { deleteAction(it) })
        }

    /**
     * What removal does is up to the plugin's callback; only the label and the dangerous flag are
     * set here.
     */
    private fun deleteAction(delete: () -> Unit) = object : RunnableActionDescription {
        override val label: LocalizableString = trl("Remove")
        override val isDangerous: Boolean = true
        override fun run() = delete()
    }

    override val viewContentConfig: ViewContentConfig =
        ViewContentConfig(pluginEnvironment.pageTabs, pluginEnvironment.availableSettingsSections)

    override val diagnosticInfoCollector: DiagnosticInfoCollector? = pluginEnvironment.diagnosticInfoCollector

    override val additionalInformation: Map<LocalizableString, String> = pluginEnvironment.additionalEnvironmentInformation

    /**
     * Set only by a successful connect whose connection is still current, and cleared when that
     * connection ends.
     */
    private val interfaces = MutableStateFlow<RawInterfaces?>(null)

    override val rawInterfaces: StateFlow<RawInterfaces?> = interfaces

    /**
     * The connection in use, or null; replaced under connectionMutex in connect(), and reset to
     * null by the termination watcher only if it still holds the ended connection.
     */
    private val connectionState = MutableStateFlow<EnvironmentConnection?>(null)

    /**
     * Serializes the reuse-or-create decision, so two concurrent connect calls cannot both create
     * a connection.
     */
    private val connectionMutex = Mutex()

    /**
     * Follows the current connection's statistics, falling back to an empty TransportStatistics
     * when there is no connection or it reports none.
     */
    override val transportStats: StateFlow<TransportStatistics> = connectionState.flatMapState { connection ->
        connection?.transportStats?.flatMapState { SingleStateFlow(it ?: TransportStatistics()) } ?: SingleStateFlow(TransportStatistics())
    }

    /**
     * Created on first use; it gets the interfaces flow itself, so tools see the agent's
     * interfaces appear and vanish as connections come and go.
     */
    override val toolProcessManager: ToolProcessManager by lazy {
        RemoteToolProcessManager(
            id, interfaces, clientHandleManager, toolToConnectionAssociationManager.create(id, environmentScope),
            clientConnectionTracker, environmentScope
        )
    }

    /**
     * Null issues from the plugin are dropped.
     */
    override val issueFlow: Flow<EnvironmentIssue> = pluginEnvironment.environmentIssueFlow.filterNotNull()

    /**
     * Read from the plugin's supported features on every access.
     */
    override val isRenameable: Boolean
        get() = RemoteEnvironmentAbility.CAN_RENAME in pluginEnvironment.supportedFeatures

    /**
     * Both features go through connect(); a redeploy always cancels and replaces the current
     * connection.
     */
    private val features: List<DevEnvironmentFeature> = listOf(
        object : DevEnvironmentFeature.Connectable {
            override suspend fun connect(): Boolean = this@JavaPluginApiEnvironmentWrapper.connect(redeploy = false)
        },
        object : DevEnvironmentFeature.Deployable {
            override suspend fun redeploy(force: Boolean) {
                connect(redeploy = true)
            }
        },
    )

    /**
     * Both collectors run in the environment scope, so close() stops them.
     */
    init {
        environmentScope.launch {
            pluginEnvironment.description.collect { descriptionState.value = it }
        }
        // collectLatest cancels a still-running connect or disconnect when a newer request
        // arrives.
        environmentScope.launch {
            // A true request connects (the plugin's own connect button), a false one disconnects.
            pluginEnvironment.connectionRequest.collectLatest { requested ->
                if (requested) connect(redeploy = false) else disconnect()
            }
        }
    }

    override suspend fun getFeatures(): List<DevEnvironmentFeature> = features

    /**
     * Reuses a running connection unless a redeploy is asked for; answers whether the agent's
     * interfaces are reachable.
     */
    private suspend fun connect(redeploy: Boolean): Boolean {
        // Only the check and replacement hold the mutex; the wait for the result below does not,
        // so a slow connection does not block disconnect().
        val connection = connectionMutex.withLock {
            val current = connectionState.value
            // A connection counts as running while its job is active: a plain connect returns it,
            // while a redeploy or an ended job leads to a new one.
            if (current != null && current.connectionJob.isActive && !redeploy) {
                current
            } else {
                current?.cancel()
                // The plugin's before-connection hooks run each time a connection is created,
                // never when one is reused.
                pluginEnvironment.beforeConnectionHooks.forEach { it.beforeConnection() }
                val newConnection = connectionFactory.create(
                    this, features, pluginEnvironment.getContentsView(), agentState, descriptionState,
                    DeploymentTarget.AUTO, redeploy, environmentScope
                )
                connectionState.value = newConnection
                // The watcher compares by identity, so an old connection that ends after being
                // replaced clears nothing and runs no hooks.
                environmentScope.launch {
                    newConnection.awaitConnectionTermination()
                    if (connectionState.compareAndSet(newConnection, null)) {
                        interfaces.value = null
                        pluginEnvironment.afterDisconnectHooks.forEach { it.afterDisconnect(newConnection.cancelledManually()) }
                    }
                }
                newConnection
            }
        }
        // A thrown failure is logged and counts as not connected.
        val result = try {
            connection.result.await()
        } catch (e: Exception) {
            Logger.warn(e, "Connection to environment $id failed")
            null
        }
        val success = result as? ConnectionResult.Success
        // Interfaces are published only while this connection is still current, so a late result
        // cannot overwrite a newer connection's interfaces.
        if (success != null && connectionState.value === connection) {
            interfaces.value = success.rawInterfaces
        }
        return success != null
    }

    /**
     * Only cancels; the watcher launched in connect() then clears the state and runs the
     * after-disconnect hooks.
     */
    private suspend fun disconnect() {
        connectionMutex.withLock {
            connectionState.value?.cancel()
        }
    }

    /**
     * Forwards the three flags to the plugin as one visibility state.
     */
    override fun setVisibility(visible: Boolean, windowFocused: Boolean, extensionsVisible: Boolean) {
        pluginEnvironment.setVisible(EnvironmentVisibilityState(visible, windowFocused, extensionsVisible))
    }

    override fun setName(name: String) {
        pluginEnvironment.name = name
    }

    override suspend fun isUpdatedManually(): Boolean = false

    /**
     * Cancelling the scope also ends the collectors, watchers and project-list forwarding launched
     * in it.
     */
    override fun close() {
        connectionState.value?.cancel()
        environmentScope.cancel()
    }
}
