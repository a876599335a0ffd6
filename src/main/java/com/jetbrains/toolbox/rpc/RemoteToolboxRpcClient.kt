/*
 * Builds an RPC client over the stream transport of a remote Toolbox process, and connect() runs
 * its control work as coroutines in a scope of its own. A keep-alive call records each server
 * reply into serverTimeoutFlow, and a watchdog completes timeout, which cancels the client job.
 * The server's disconnect reason is captured and then acknowledged. After the services register,
 * remote logs are forwarded. An exit hook tells the server that the client is leaving.
 */
package com.jetbrains.toolbox.rpc

import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.agentNetworkApi.internal.ClientDisconnectReason
import com.jetbrains.toolbox.agentNetworkApi.internal.ControlService
import com.jetbrains.toolbox.agentNetworkApi.internal.ServerDisconnectReason
import com.jetbrains.toolbox.agentNetworkApi.logs.LogService
import com.jetbrains.toolbox.settings.SelfSettings
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.rpc.krpc.KrpcConfig
import kotlinx.coroutines.Job
import kotlin.coroutines.CoroutineContext
import kotlinx.rpc.krpc.client.InitializedKrpcClient
import kotlinx.rpc.withService
import org.tinylog.kotlin.Logger

class RemoteToolboxRpcClient(
  config: KrpcConfig.Client,
  internal val process: RemoteToolboxProcess,
  logMetrics: Boolean,
  selfSettings: StateFlow<SelfSettings>,
  private val exitTrigger: ExitTrigger,
  private val keepaliveTimeout: Duration = 20.toDuration(DurationUnit.SECONDS),
  internal val clock: Clock,
  connectionScope: CoroutineScope
) : InitializedKrpcClient(
  config,
  RemoteToolboxStreamTransportImpl(process, connectionScope, true, selfSettings).getTransport(logMetrics)
),
  ToolboxKrpcClient {

  /**
   * The Job's parent is the connection scope's Job, so cancelling the client stops only its own
   * coroutines, while cancelling the connection also ends the client.
   */
  private val clientScope = CoroutineScope(connectionScope.coroutineContext + Job(connectionScope.coroutineContext[Job]))
  private val clientJob = clientScope.coroutineContext.job

  override val coroutineContext: CoroutineContext get() = clientScope.coroutineContext

  /**
   * Both deferreds take clientJob as parent, so cancelling the client cancels them and no awaiter
   * is left hanging.
   */
  private val timeout = CompletableDeferred<Instant>(clientJob)
  /**
   * With replay = 1, a collector that subscribes late still receives the most recent ping instant.
   */
  internal val serverTimeoutFlow = MutableSharedFlow<Instant>(replay = 1)

  override val serverDisconnectReason: CompletableDeferred<ServerDisconnectReason> =
    CompletableDeferred(clientJob)

  suspend fun connect() {
    exitTrigger.beforeExit(::exitTriggerCallback)

    // Unregistering when the client job ends keeps a finished client from sending a disconnect at
    // process exit.
    clientJob.invokeOnCompletion {
      exitTrigger.unregisterBeforeExitCallback(::exitTriggerCallback)
    }

    // launch client side keep-alive
    clientScope.launch {
      // The ticker drives a one-second keep-alive, and each server reply is timestamped by
      // ServerTimeoutCollector.
      withService<ControlService>()
        .keepalive(tickerFlow(1.toDuration(DurationUnit.SECONDS)))
        .collect(ServerTimeoutCollector(this@RemoteToolboxRpcClient))
    }

    // launch watchdog for client-side keep-alive
    clientScope.launch {
      // The start time is seeded so the watchdog has a reference even before the first ping
      // arrives.
      serverTimeoutFlow.emit(clock.now())
      val pingTimeout = checkKeepalive(serverTimeoutFlow, clock, keepaliveTimeout)
      // A null result leaves timeout incomplete, so the terminating coroutine below keeps waiting.
      timeout.complete(pingTimeout ?: return@launch)
    }

    // launch handling for serverDisconnectReason()
    clientScope.launch {
      serverDisconnectReason.complete(
        withService<ControlService>()
          .getServerDisconnectReason()
      )

      withService<ControlService>()
        .serverReasonReceived()
    }

    // wait for timeout, then terminate client
    clientScope.launch {
      val timeoutInstant = timeout.await()
      Logger.info("Client finished connection due to timeout. " +
                    "Last server ping received ${(clock.now() - timeoutInstant).inWholeMilliseconds} millis ago")

      // This cancels every coroutine launched above and any pending serverDisconnectReason.
      clientJob.cancel("Client finished connection due to timeout.")
    }

    // connect() returns only after the server reports its services registered; log forwarding
    // starts after that point.
    withService<ControlService>().awaitServicesRegistered()

    // start forwarding output logs
    clientScope.launch {
      withService<LogService>().getLogs().collect(LogCollector(this@RemoteToolboxRpcClient))
    }
  }

  private suspend fun exitTriggerCallback() {
    withService<ControlService>()
      .sendClientDisconnect(ClientDisconnectReason.CLIENT_EXIT)
  }
}
