/*
 * Manages one thin client for a backend join link: it drives a client state machine from incoming
 * client messages and process events, and it broadcasts gateway messages to every attached sender.
 * receive turns client messages into state-machine events, ping times or capability updates. The
 * init block reacts to each new state: it launches the process, runs a ping watchdog and a message
 * forwarder while Connected, or cancels the scope on Terminated. The latest link or reconnect
 * notice is kept in a replaying flow so that later collectors still get it. When the private scope
 * completes for any reason, close() runs.
 */
package com.jetbrains.toolbox.jbclient.clientLink

import com.intellij.remoteDev.thinClientLink.ClientToGtwMessage
import com.intellij.remoteDev.thinClientLink.GtwToClientMessage
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.jbclient.JBClientManager
import com.jetbrains.toolbox.jbclient.clientLink.stateMachines.JBClientEvent
import com.jetbrains.toolbox.jbclient.clientLink.stateMachines.JBClientState
import com.jetbrains.toolbox.jbclient.clientLink.stateMachines.clientStateMachine

import java.net.URI

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

import okio.Path

import org.tinylog.kotlin.Logger

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource

class JBClientConnectionHandleImpl (
  private val id: String,
  private val localAgentUri: URI,
  private var backendConnectionUri: URI,
  val version: ToolCounterpart.IntelliJToolCounterpart,
  private val clientManager: JBClientManager,
  globalCoroutineScope: CoroutineScope,
  private val timeout: Duration,
  private val clock: TimeSource,
  private val processRunner: ProcessRunner,
  private val logPath: Path
) : JBClientConnectionHandle {
  companion object {
    /**
     * How often the watchdog rechecks the time since the last ping, so a timeout is noticed up to
     * this long after it passes.
     */
    private val pingCheckInterval = 5.seconds
    private val toolboxCapabilities: GtwToClientMessage.GatewayCapabilities =
      GtwToClientMessage.GatewayCapabilities(true)
  }

  /**
   * This is a child of the global job: cancelling this scope leaves the global scope running, but
   * cancelling the global scope also cancels this one.
   */
  private val coroutineScope = CoroutineScope(globalCoroutineScope.coroutineContext + Job(globalCoroutineScope.coroutineContext.job))

  /**
   * replay = 1 keeps the latest UpdateLink or GatewayReconnecting for new collectors and for
   * first() in connected. The extra buffer lets the tryEmit in init succeed with no collector.
   */
  private val connectionStateMessage = MutableSharedFlow<GtwToClientMessage>(
    replay = 1, extraBufferCapacity = 10
  )

  override val currentJoinLink: URI
    get() = backendConnectionUri

  /**
   * Starts infinitely far in the past, so elapsedNow exceeds any finite timeout until a ping or
   * connection resets it.
   */
  private val lastPing = MutableStateFlow(clock.markNow() - Duration.INFINITE)

  internal val clientState = clientStateMachine()

  /**
   * Senders that are attached now. sendMessage writes to each of them, and with none attached a
   * message goes nowhere.
   */
  private val clients: MutableList<GatewayMessageSender> = mutableListOf()

  private val _connectivityIssuesNotifier = MutableSharedFlow<Any>()

  private val connectivityIssuesNotifier: SharedFlow<Any> = _connectivityIssuesNotifier.asSharedFlow()

  private var clientCapabilities = ClientToGtwMessage.ClientCapabilities(false)

  init {
    connectionStateMessage.tryEmit(
      GtwToClientMessage.UpdateLink(backendConnectionUri.toString(), false)
    )

    // Completion by cancellation, by the parent ending or by close(fromClient) all end here, so
    // the state machine is always told to terminate.
    coroutineScope.coroutineContext.job.invokeOnCompletion { this.close() }

    coroutineScope.launch {
      // collectLatest cancels the work for the previous state, such as the Connected watchdog and
      // forwarder, as soon as a new state arrives.
      clientState.state.collectLatest { state ->
        Logger.info("Client handle $id is now in $state")
        when (state) {
          JBClientState.LaunchPending -> {
            launchVersionedProcess()
          }

          is JBClientState.LegacyRestart -> {}

          JBClientState.AwaitingConnection -> {}
          JBClientState.AwaitingSelfRestart -> {}

          is JBClientState.Connected -> {
            // Suspends until both children end, which happens only when collectLatest cancels them
            // on the next state change.
            kotlinx.coroutines.coroutineScope {
              launch {
                // Terminate the client once no ping has arrived within the timeout
                lastPing.collectLatest { lastPingTime ->
                  while (lastPingTime.elapsedNow() < timeout) {
                    delay(pingCheckInterval)
                  }
                  Logger.info("Closing client handle for $id because of a timeout of $timeout")
                  clientState.process(JBClientEvent.Termination(false))
                }
              }
              launch {
                // Because of the replay, entering Connected resends the latest link message to all
                // clients.
                connectionStateMessage.collect { msg ->
                  sendMessage(msg)
                }
              }
            }
          }

          is JBClientState.Terminated -> {
            close(state.fromClient)
          }
        }
      }
    }
  }

  private fun launchVersionedProcess() {
    // SNAPSHOT builds are not started here, so the state stays LaunchPending until some other
    // event arrives.
    if (version.build.toString().contains("SNAPSHOT")) {
      Logger.info("Not launching SNAPSHOT client for. Connect manually link $localAgentUri")
    } else {
      launchProcess()
    }
  }

  override fun receive(message: ClientToGtwMessage) {
    // Pings arrive every few seconds and would flood the log.
    if (message != ClientToGtwMessage.Ping) {
      Logger.info("Received message from client $id: $message")
    }
    when (message) {
      ClientToGtwMessage.ClientAsksLogs -> sendMessage(GtwToClientMessage.GatewayLogs(logPath.toString()))
      ClientToGtwMessage.ClientClosing -> {
        clientState.process(JBClientEvent.Termination(fromClient = true))
      }
      ClientToGtwMessage.ClientRestart -> {
        clientState.process(JBClientEvent.RequestedRestart(true))
        sendMessage(GtwToClientMessage.RestartReady)
      }

      ClientToGtwMessage.ClientSelfRestart -> {
        clientState.process(JBClientEvent.SelfRestartNotification)
      }
      ClientToGtwMessage.Ping -> {
        lastPing.update { clock.markNow() }
      }
      is ClientToGtwMessage.ProjectOpenFailed -> {
        // Only these three exit codes lead to a reconnect notice; any other code closes the
        // handle.
        val isExitCodeRetryable = message.exitCode == 181 || message.exitCode == 178 || message.exitCode == 177
        Logger.info("Client with uid=$id failed to open a project with exit code: ${message.exitCode}, retryable: $isExitCodeRetryable")
        if (isExitCodeRetryable) {
          // notifyReconnect suspends on emit, and receive is not a suspend function.
          coroutineScope.launch {
            notifyReconnect()
          }
        } else {
          close()
        }
      }

      is ClientToGtwMessage.ClientCapabilities -> run {
        clientCapabilities = message
        Logger.info("Client $id notified of capabilities: $clientCapabilities")
        val state = clientState.state.value
        // The event is sent even when the PID is missing (≤ 0), so the state moves on with nothing
        // watching the process.
        if (state is JBClientState.Connected && state.expectingPid) {
          clientState.process(JBClientEvent.ReceivedClientPid)
          if (message.clientPid <= 0) {
            Logger.warn("Expecting client PID, but none was received")
          } else if (!processRunner.onProcessTermination(message.clientPid, this::processTerminationCallback)) {
            Logger.error("Client sent us a PID, but we couldn't watch it for terminaiton; expect issues!")
          }
        }
      }
    }
  }

  override fun connected(client: GatewayMessageSender) {
    // Gives each new connection a full timeout window before the first ping.
    lastPing.update { clock.markNow() }
    client.send(toolboxCapabilities)
    // Once Connected, the forwarder has already replayed the link message, so this sender gets it
    // directly. Otherwise it receives it with everyone else when Connected begins.
    if (clientState.state.value is JBClientState.Connected) {
      coroutineScope.launch {
        client.send(connectionStateMessage.first())
      }
    }
    clients.add(client)
    clientState.process(JBClientEvent.NewConnection)
  }

  override fun disconnected(client: GatewayMessageSender) {
    clients.remove(client)
  }

  private fun close(fromClient: Boolean) {
    if (!fromClient) {
      Logger.info("Client handle for $id explicitly closed")
      sendMessage(GtwToClientMessage.GatewayClose)
    }
    coroutineScope.cancel()
  }

  override fun close() {
    // Avoids feeding a second Termination event to a machine that has already terminated.
    if (clientState.state.value !is JBClientState.Terminated) {
      clientState.process(JBClientEvent.Termination(false))
    }
    close(false)
  }

  override suspend fun updateJoinLink(link: URI, reconnectIfConnected: Boolean) {
    // Only a real change raises JoinLinkUpdated. The UpdateLink message is still emitted when the
    // link is unchanged, so reconnectIfConnected still reaches clients.
    val changed = link != backendConnectionUri
    backendConnectionUri = link

    connectionStateMessage.emit(
      GtwToClientMessage.UpdateLink(
        link.toString(), reconnectIfConnected
      )
    )
    if (changed) {
      clientState.process(JBClientEvent.JoinLinkUpdated)
    }
  }

  private fun launchProcess() {
    coroutineScope.launch {
      // Only the stage flow is used. A Finished stage with result true gives ProcessLaunched,
      // false terminates, and other stages are ignored.
      val flow = clientManager.launch(
        version,
        localAgentUri,
      ) { processTerminationCallback() }.second

      flow.collect { state ->
        if (state is JBClientManager.JBClientLaunchStage.Finished) {
          if (state.result) {
            clientState.process(JBClientEvent.ProcessLaunched)
          } else {
            clientState.process(JBClientEvent.Termination(fromClient = false))
          }
        }
      }
    }
  }


  private fun processTerminationCallback() {
    clientState.process(JBClientEvent.ProcessTerminated)
  }

  override suspend fun notifyReconnect()  {
    connectionStateMessage.emit(GtwToClientMessage.GatewayReconnecting)
  }


  override suspend fun awaitClose() {
    // Returns at once if the state is already Terminated.
    clientState.state.first { it is JBClientState.Terminated }
  }

  override fun focusClient() {
    sendMessage(GtwToClientMessage.RequestWindowFocus)
  }

  private fun sendMessage(msg: GtwToClientMessage) {
    Logger.info("Sending message to client $id: $msg")
    // Only senders attached right now get the message; nothing is queued for senders that connect
    // later.
    clients.forEach {
      it.send(msg)
    }
  }

  override fun toString(): String {
    return "ClientConnectionHandleImpl(id=$id)"
  }
}
