package com.jetbrains.toolbox.gateway.impl

import com.intellij.station.comms.common.api.HttpContext
import com.intellij.station.comms.common.api.TypedWebsocketClient
import com.intellij.station.comms.common.services.remoteDev.ClientToToolboxMessage
import com.intellij.station.comms.common.services.remoteDev.ToolboxToClientMessage
import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.api.remoteDev.connection.ForwardedConnection
import com.jetbrains.toolbox.api.remoteDev.connection.ForwardedConnectionHandle
import com.jetbrains.toolbox.api.remoteDev.connection.HostTunnelConnector
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentFeature
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.RawInterfaces
import com.jetbrains.toolbox.gateway.ssh.SshAuthenticationManager
import com.jetbrains.toolbox.gateway.ssh.addPluginIdentity
import com.jetbrains.toolbox.gateway.ssh.addRemoteIdentity
import com.jetbrains.toolbox.gateway.utils.DevEnvironmentManagerExtensions
import com.jetbrains.toolbox.gateway.utils.DtoMappers.toRemote
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolProcess
import com.jetbrains.toolbox.tools.model.ToolProcessState
import com.jetbrains.toolbox.tools.model.ToolRemoteDevStatus
import java.net.InetAddress
import java.net.URI
import java.net.URLDecoder
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.tinylog.kotlin.Logger

class ClientConnectionHandlerState(
  val targetEnvironment: ClientToToolboxMessage.ConnectionRequest,
  envManager: DevEnvironmentManager,
  internal val sshAuthManager: SshAuthenticationManager,
  internal val windowManager: WindowManager,
  internal val uiGlobalState: UIGlobalState,
  globalScope: CoroutineScope,
  private val clientScope: CoroutineScope,
  internal val client: TypedWebsocketClient<ClientToToolboxMessage, ToolboxToClientMessage>,
  val httpContext: HttpContext,
  i18n: I18nManager,
) {

  private var forwardedConnectionHandle: ForwardedConnectionHandle? = null
  /**
   * replay = 1 plus the initial tryEmit lets combine() below emit on the first process state;
   * without it nothing would be processed until a refresh request arrived.
   */
  private val linkRefreshFlow = MutableSharedFlow<Unit>(replay = 1).apply {
    // Always emit the initial event
    tryEmit(Unit)
  }

  internal val issueTracker: ClientConnectionIssueTracker

  init {
    // Initialize the connection issue tracker and handle the messages coming from the client.
    issueTracker = ClientConnectionIssueTracker(
      targetEnvironment,
      i18n,
      clientScope,
    )
    clientScope.launch {
      for (m in client.incomingMessages) {
        when (m) {
          is ClientToToolboxMessage.ConnectionRequest -> Logger.warn("Client for $targetEnvironment requested another connection to $m, ignoring")
          ClientToToolboxMessage.LinkRefreshRequest -> {
            Logger.info("Client for $targetEnvironment requested link refresh")

            // Drop the active tunnel, the target it connects to may change
            forwardedConnectionHandle?.close()
            forwardedConnectionHandle = null
            linkRefreshFlow.emit(Unit)
          }
          is ClientToToolboxMessage.ProblemFixExecute -> issueTracker.invokeFix(m)
        }
      }
    }

    // Send every issue change to the client
    clientScope.launch {
      issueTracker.getIssueFlow().collect {
        // A null issue is sent as NoProblemReport so the client clears its display.
        client.send(it ?: ToolboxToClientMessage.NoProblemReport)
      }
    }

    // Extract info from the connection request
    val decodedEnvironmentID = URLDecoder.decode(targetEnvironment.environmentId, "UTF-8")
    val decodedPluginID = URLDecoder.decode(targetEnvironment.pluginId, "UTF-8")

    val providerId = DevEnvironmentProviderId(decodedPluginID)
    val envId = DevEnvironmentId(providerId, decodedEnvironmentID)

    clientScope.launch {
      // A snapshot taken at this moment: a provider that is not registered yet is reported as
      // fatal, without waiting.
      val provider = with(DevEnvironmentManagerExtensions) { envManager.providerState(providerId) }.value
      if (provider == null) {
        reportFatalProblem("Cannot find provider for the environment (pluginId=$decodedPluginID)")
        return@launch
      }

      // Wait until the plugin has loaded
      provider.isLoading.first { it == false }

      // Start listening for environment changes
      with(DevEnvironmentManagerExtensions) { envManager.environmentState(envId) }.collectLatest {
        // A null state is skipped; collectLatest has already cancelled work for the previous
        // value.
        val env = it ?: return@collectLatest
        coroutineScope {
          // Tied to this environment value; it is cancelled when environmentState emits again.
          launch {
            sshAuthManager.collectAuthSessionForEnvironment(envId) { authenticationRequiredReport(envId) }
          }
          // Each new interfaces value cancels the previous connectEnvironment call, so its tunnel
          // state and last-sent link start fresh.
          env.rawInterfaces.collectLatest { interfaces -> connectEnvironment(env, envId, interfaces) }
        }
      }
    }.invokeOnCompletion {
      // Close the active tunnel if one is present
      forwardedConnectionHandle?.close()

      if (it != null) {
        // The handler failed, tell the client if it is still connected.
        Logger.error(it, "Client connection handler for $targetEnvironment failed")
        if (client.isConnected.value) {
          // Runs in globalScope because clientScope may be the scope that is completing here. The
          // cause is also non-null on cancellation.
          globalScope.launch {
            // The Toolbox client is still alive, report that it cannot proceed.
            reportFatalProblem("A connection to Toolbox App lost")
          }
        }
      }
    }
  }

  internal fun sendNoProblem() {
    issueTracker.clearToolboxIssue()
  }

  internal fun getViewInToolboxAction(envId: DevEnvironmentId) = ProblemFix("View in Toolbox", {
    clientScope.launch { uiGlobalState.processEvent(UIEvent.GatewayShowEnvironment(envId.providerId.id, envId.environmentId)) }
  }, isRepeatable = true)

  /**
   * Reports a fatal problem to an IDE client & closes the websocket connection.
   */
  suspend fun reportFatalProblem(message: String) {
    // Sent before close() so the client receives the reason.
    client.send(ToolboxToClientMessage.fatalProblem(message))

    // Close the connection on our side too.
    client.close()
  }

  private suspend fun authenticationRequiredReport(envId: DevEnvironmentId) {
    issueTracker.reportProblemWithFixes(
      message = "Authentication required",
      actions = listOf(
        getViewInToolboxAction(
          envId
        )
      ),
    )
  }

  private suspend fun connectEnvironment(env: DevEnvironment, envId: DevEnvironmentId, interfaces: RawInterfaces?) {
    if (interfaces == null) {
      // singleOrNull treats both "no Connectable" and "several Connectables" as disconnected.
      val connectable = env.getFeatures().filterIsInstance<DevEnvironmentFeature.Connectable>().singleOrNull()
      if (connectable == null) {
        issueTracker.reportProblemWithFixes(
          message = "Environment ${env.name.value} is disconnected", actions = listOf(
            getViewInToolboxAction(
              envId
            )
          )
        )
        return
      }
      issueTracker.reportProgressProblem(message = "Connecting to ${env.name.value}...")
      connectable.connect()
      // Reached after connect() returns. New interfaces arriving through the collectLatest above
      // cancel this call instead.
      issueTracker.reportProblemWithFixes(
        message = "There's something wrong with the connection", actions = listOf(
          getViewInToolboxAction(
            envId
          )
        )
      )
      return
    }

    // Last link sent to the client
    val lastSentLink = Ref.ObjectRef<String?>()

    // Captured so fixes started later run under this interfaces collection and are cancelled when
    // the interfaces change.
    val interfacesScope = currentCoroutineContext()
    val forwardedConnection = Ref.ObjectRef<ForwardedConnection?>()

    // Start monitoring the ToolProcess running on the environment
    val remoteToolProcesses = env.toolProcessManager.getProcessesForChannel(ChannelId(targetEnvironment.targetIde))
    remoteToolProcesses.collectLatest { processes ->
      val processList = processes.orEmpty().toList()
      handleProcesses(
        interfaces = interfaces,
        env = env,
        envId = envId,
        interfacesScope = interfacesScope,
        forwardedConnection = forwardedConnection,
        lastSentLink = lastSentLink,
        processList = processList
      )
    }
  }

  /**
   * Launches the client's target IDE through the environment's launcher, which takes the tool's id
   * as the remote side lists it for the channel.
   */
  private suspend fun launchTargetIde(interfaces: RawInterfaces) {
    val channelId = ChannelId(targetEnvironment.targetIde)
    val toolId = interfaces.remoteToolService?.getInstalledTool(channelId.toRemote())?.first()?.toolId
      ?: error("No installed tool for ${targetEnvironment.targetIde}")
    interfaces.toolLaunchManager.launchTool(channelId, toolId.value).await()
  }

  private suspend fun handleProcesses(
    interfaces: RawInterfaces,
    env: DevEnvironment,
    envId: DevEnvironmentId,
    interfacesScope: CoroutineContext,
    forwardedConnection: Ref.ObjectRef<ForwardedConnection?>,
    lastSentLink: Ref.ObjectRef<String?>,
    processList: List<ToolProcess>,
  ) {
    if (processList.isEmpty()) {
      // no IDE process is running on the remote host
      val startIde = ProblemFix("Start the IDE", {
        CoroutineScope(interfacesScope).launch {
          launchTargetIde(interfaces)
        }
      })
      issueTracker.reportProblemWithFixes(
        message = "The IDE is not running on ${env.name.value}",
        actions = listOf(startIde),
        problemId = "IDE_NOT_RUNNING"
      )
      // This fix is applied at once, without waiting for the client to ask for it.
      startIde.action()
      return
    }

    if (processList.size > 1) {
      // this is unexpected, bail
      issueTracker.reportProblemWithFixes(
        message = "There are multiple IDEs running in ${env.name.value}",
        actions = listOf(getViewInToolboxAction(envId)),
        problemId = "MULTIPLE_IDES_RUNNING"
      )
      return
    }

    // Exactly one process is guaranteed by the two checks above.
    val targetProcess = processList.single()

    // collectLatest cancels the in-flight block whenever the process state changes or a link
    // refresh is requested.
    combine(targetProcess.getState(), linkRefreshFlow) { processState, _ -> processState }.collectLatest { processState ->
      val remDevStatus = (processState as? ToolProcessState.MaybeHasRemoteDevStatus)?.remoteDevStatus

      if (remDevStatus == null) {
        // this process is not running in remote dev mode, bail
        issueTracker.reportProblemWithFixes(
          message = "The IDE is not running in remote dev mode", actions = listOf(
            ProblemFix("Restart IDE in remote development mode", {
              // The IDE is shut down gently, then launched again.
              CoroutineScope(interfacesScope).launch {
                targetProcess.shutdown(false)
                launchTargetIde(interfaces)
              }
            })
          ), problemId = "IDE_NOT_REM_DEV_HOST"
        )
        return@collectLatest
      }

      if (remDevStatus !is ToolRemoteDevStatus.IntelliJ) {
        // We don't support this "remote dev server" type
        issueTracker.reportNonFatalProblem("The IDE is not compatible with this client")
        return@collectLatest
      }

      // remote dev is running, remove all issues to avoid the client displaying out-of-date issues
      sendNoProblem()

      val joinUri = URI(remDevStatus.joinLink)
      val targetPort = joinUri.port
      val targetHost: String = joinUri.host

      // Name resolution can block, so it runs on the IO dispatcher.
      val remoteAddress = withContext(Dispatchers.IO) { InetAddress.getByName(targetHost) }
      val localAddress: InetAddress = InetAddress.getLoopbackAddress()

      // The tunnel is reused while the join port stays the same. A link refresh nulls the handle,
      // which forces a new tunnel here.
      if (forwardedConnectionHandle == null || forwardedConnection.element?.remotePort != targetPort) {
        // We don't have an active connection yet or the current one does not point to the
        // remote dev port.
        forwardedConnectionHandle?.close()
        val handle = interfaces.tunnelConnector.forwardIdePort(
          protocol = HostTunnelConnector.Protocol.TCP,
          remoteAddress = remoteAddress,
          remotePort = targetPort,
          localAddress = localAddress,
        )
        forwardedConnection.element = handle.getForwardedConnection()
        forwardedConnectionHandle = handle
      }

      val localUrl = URI(
        "tcp",
        null,
        localAddress.hostAddress,
        forwardedConnection.element!!.port,
        joinUri.path,
        joinUri.query,
        joinUri.fragment,
      ).addRemoteIdentity(env.name.value).addPluginIdentity(env.pluginId)

      val link = localUrl.toString()
      // Re-evaluations that produce the same local URL are not resent. This also covers a refresh
      // that yields an identical link.
      if (link == lastSentLink.element) {
        // the link is same as the last, don't send this one
        return@collectLatest
      }

      client.send(ToolboxToClientMessage.NewLink(link))
      // Recorded only after send() returns, so a failed send is retried on the next evaluation.
      lastSentLink.element = link
    }
  }
}
