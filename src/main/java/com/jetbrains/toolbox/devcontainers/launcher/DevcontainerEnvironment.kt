/*
 * Presents one devcontainer as a Toolbox dev environment, exposing its name, state and interfaces
 * as flows and connecting to it in the background. Construction launches coroutines in the given
 * scope: one passes each non-null RPC client to rpcConnectionHandler, one runs up to three
 * connection attempts with exponential backoff and publishes the outcome to interfaces and
 * toolboxAgentStateFlow, and one emits on triggerConnection. Attempts get their
 * EnvironmentConnection from startConnection, which reuses the one kept in connectionState while
 * its job is active. terminateConnection cancels that connection, and close cancels the whole
 * scope.
 */
package com.jetbrains.toolbox.devcontainers.launcher

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.remoteDev.SettingsSection
import com.jetbrains.toolbox.api.remoteDev.TabDefinition
import com.jetbrains.toolbox.api.remoteDev.deploy.DiagnosticInfoCollector
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentIssue
import com.jetbrains.toolbox.api.remoteDev.states.RemoteEnvironmentState
import com.jetbrains.toolbox.api.remoteDev.states.StandardRemoteEnvironmentState
import com.jetbrains.toolbox.api.ui.actions.ActionDescription
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.common.coroutines.flow.flatMapState
import com.jetbrains.toolbox.devcontainers.Devcontainer
import com.jetbrains.toolbox.devcontainers.agent.DevcontainerToolboxAgents
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentContentsState
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.RawInterfaces
import com.jetbrains.toolbox.gateway.ToolToConnectionAssociationManager
import com.jetbrains.toolbox.gateway.ViewContentConfig
import com.jetbrains.toolbox.gateway.impl.ClientConnectionTracker
import com.jetbrains.toolbox.gateway.impl.RemoteToolProcessManager
import com.jetbrains.toolbox.gateway.states.AgentState
import com.jetbrains.toolbox.gateway.states.StandardAgentState
import com.jetbrains.toolbox.gateway.wrapper.ConnectionResult
import com.jetbrains.toolbox.gateway.wrapper.EnvironmentConnection
import com.jetbrains.toolbox.jbclient.clientLink.JBClientConnectionHandleManager
import com.jetbrains.toolbox.rpc.TransportStatistics
import com.jetbrains.toolbox.tools.ToolProcessManager
import java.io.Closeable
import kotlin.math.pow
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.rpc.RpcClient
import org.tinylog.kotlin.Logger

class DevcontainerEnvironment(
  override val pluginId: DevEnvironmentProviderId,
  private val devcontainersScope: CoroutineScope,
  private val devcontainersConnectionFactory: DevcontainersConnectionFactory,
  providerId: DevEnvironmentProviderId,
  private val devcontainer: Devcontainer,
  internal val toolboxAgentStateFlow: MutableStateFlow<DevcontainerToolboxAgents.State>,
  private val clientHandleManager: JBClientConnectionHandleManager,
  private val clientConnectionTracker: ClientConnectionTracker,
  toolToConnectionAssociationManager: ToolToConnectionAssociationManager,
) : DevEnvironment, Closeable {

  /**
   * Combines the provider id with the devcontainer's own id, so the same devcontainer under
   * another provider gets a different id.
   */
  override val id: DevEnvironmentId = DevEnvironmentId(providerId, devcontainer.id)

  override val secondaryInformation: String = ""

  override val name = MutableStateFlow(devcontainer.presentableName).asStateFlow()

  /**
   * Stays null until a client is stored; the collector started in the first init block skips
   * nulls.
   */
  private val rpcConnection: MutableStateFlow<RpcClient?> = MutableStateFlow(null)

  /**
   * Filled only by a successful attempt, and read by rawInterfaces, the Running agent state and
   * toolProcessManager.
   */
  private val interfaces = MutableStateFlow<RawInterfaces?>(null)

  private val toolToConnectionAssociation = toolToConnectionAssociationManager.create(id, devcontainersScope)

  /**
   * Each attempt reads and clears this flag in one step, so a true value forces deployment for one
   * attempt only.
   */
  private val forcefulDeployFlow = MutableStateFlow(false)

  override val agentState: MutableStateFlow<AgentState> = MutableStateFlow(StandardAgentState.Disconnected)

  override val basicEnvironmentState: MutableStateFlow<DevEnvironmentContentsState> = MutableStateFlow(DevEnvironmentContentsState(emptyList()))

  override val state: MutableStateFlow<RemoteEnvironmentState> = MutableStateFlow(StandardRemoteEnvironmentState.Initializing)

  override val descriptionState: MutableStateFlow<EnvironmentDescription> = MutableStateFlow(EnvironmentDescription.General(null))

  override val environmentScope: CoroutineScope = devcontainersScope

  private val connectionState = MutableStateFlow<EnvironmentConnection?>(null)

  private val disconnectTimeout = 1.minutes

  private val isVisible = MutableStateFlow(true)

  /**
   * With a replay of one, the emitted Unit stays cached, and a collector that subscribes after the
   * emit still receives it.
   */
  internal val triggerConnection = MutableSharedFlow<Unit>(1)

  /**
   * Makes cancellations of the current connection run one at a time.
   */
  private val terminationMutex = Mutex()

  private val transportStatsSourceFlow = MutableStateFlow<StateFlow<TransportStatistics>?>(null)
  /**
   * Follows whichever statistics flow is stored in the source flow, and uses a flow holding
   * default TransportStatistics while none is stored.
   */
  override val transportStats: StateFlow<TransportStatistics> = transportStatsSourceFlow.flatMapState { it ?: SingleStateFlow(TransportStatistics()) }

  init {
    devcontainersScope.launch {
      // collectLatest cancels the handler for the previous client as soon as a new non-null client
      // arrives.
      rpcConnection.filterNotNull().collectLatest(rpcConnectionHandler(this@DevcontainerEnvironment))
    }
  }

  init {
    devcontainersScope.launch {
      // Marks the agent as deploying before the first attempt starts.
      toolboxAgentStateFlow.value = DevcontainerToolboxAgents.State.Deploying(MutableSharedFlow())

      val maxAttempts = 3
      val baseDelayDuration = 2.seconds

      var result: ConnectionResult? = null
      (0 ..< maxAttempts).forEach { attempt ->
        try {
          Logger.info("Connecting to environment $id. Attempt ${attempt + 1} of $maxAttempts")
          // Clears the previous attempt's outcome, so a failed await leaves result null and counts
          // as "no result".
          result = null

          // Reads the flag and resets it to false in a single step.
          val forcefulDeploy = forcefulDeployFlow.getAndUpdate { false }
          val connection = startConnection(forcefulDeploy)
          try {
            // Any throwable except cancellation is logged below and leaves result null, which
            // makes this attempt retryable.
            result = connection.result.await()
          }
          catch (e: CancellationException) {
            throw e
          }
          catch (t: Throwable) {
            Logger.warn(t, "Exception during deployment")
          }

          // A Success publishes the interfaces and ends the loop. A non-null failure stops without
          // retrying, and a null result falls through to the delay and the next attempt.
          when (val successResult = result) {
            is ConnectionResult.Success -> {
              Logger.info("Successfully connected to environment $id")

              interfaces.value = successResult.rawInterfaces
              toolboxAgentStateFlow.value = DevcontainerToolboxAgents.State.Running(interfaces)
              return@launch  // Exit the coroutine on success
            }
            else -> {
              // Cancels and forgets the connection so that the next attempt's startConnection
              // creates a new one instead of reusing it.
              terminateConnection()
              connectionState.value = null
              // only an attempt that ended without any result is retried
              if (result != null) {
                Logger.warn("Failed to connect to environment $id: $result")
                toolboxAgentStateFlow.value = DevcontainerToolboxAgents.State.Stopped
                return@launch
              }
            }
          }
        }
        catch (e: Exception) {
          // Exceptions thrown before or around the await, for example by the connection factory,
          // are logged here and the loop continues with the next attempt.
          Logger.warn(e, "Failed to connect to environment $id on attempt ${attempt + 1} of $maxAttempts")
        }

        // Backoff doubles per attempt: 2s after the first attempt, 4s after the second and 8s
        // after the third, so Stopped is set only after that last wait.
        delay(baseDelayDuration * 2.0.pow(attempt.toDouble()))
      }
      // Every attempt failed: the agent is not running.
      toolboxAgentStateFlow.value = DevcontainerToolboxAgents.State.Stopped
    }
  }

  init {
    devcontainersScope.launch {
      // Emitted from a coroutine, so construction does not suspend on the emit.
      triggerConnection.emit(Unit)
    }
  }

  override val actions: StateFlow<List<ActionDescription>> = MutableStateFlow(emptyList())

  override val viewContentConfig: ViewContentConfig =
    ViewContentConfig(listOf(TabDefinition.toolsTab(), TabDefinition.projectsTab()), SettingsSection.entries.toSet())

  override var diagnosticInfoCollector: DiagnosticInfoCollector? = null
    private set

  override val additionalInformation: Map<LocalizableString, String> = emptyMap()

  /**
   * Built on first access; it receives the interfaces flow itself, which can still be null at that
   * moment.
   */
  override val toolProcessManager: ToolProcessManager by lazy {
    RemoteToolProcessManager(id, interfaces, clientHandleManager, toolToConnectionAssociation, clientConnectionTracker, devcontainersScope)
  }

  override var isRenameable = false
    private set

  override val rawInterfaces: StateFlow<RawInterfaces?>
    get() = interfaces

  override val issueFlow: Flow<EnvironmentIssue>
    get() = emptyFlow()

  /**
   * Cancels the connection held in connectionState, if any, under the mutex; clearing that state
   * is left to the caller.
   */
  private suspend fun terminateConnection() {
    terminationMutex.withLock {
      connectionState.value?.cancel()
    }
  }

  /**
   * Returns the stored connection while its job is active, so the forceful-deploy flag is ignored
   * in that case; otherwise it creates a connection from the factory and stores it.
   */
  private suspend fun startConnection(forcefulDeploy: Boolean): EnvironmentConnection {
    val currentConnection = connectionState.value
    if (currentConnection != null && currentConnection.connectionJob.isActive) {
      return currentConnection
    }
    else {
      // The new connection receives this environment, its features and its agentState and
      // descriptionState flows to update.
      val newConnection = devcontainersConnectionFactory.create(this, getFeatures(), agentState, descriptionState, forcefulDeploy, devcontainersScope)
      connectionState.value = newConnection
      return newConnection
    }
  }

  override fun close() {
    // Cancelling the scope also stops the connection loop, the RPC collector and every other
    // coroutine launched in it.
    devcontainersScope.cancel()
  }

  override fun setVisibility(statusVisible: Boolean, contentsVisible: Boolean, isBackendConnectionRunning: Boolean) {
    // The environment counts as visible when any one of the three flags is true, for example when
    // only a backend connection is running.
    isVisible.value = statusVisible || contentsVisible || isBackendConnectionRunning
  }

  override fun setName(newName: String) {
    /* no-op */
  }

  override suspend fun isUpdatedManually(): Boolean = false

  companion object
}
