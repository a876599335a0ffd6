/*
 * Runs an RPC server over a stream transport that takes a client through a fixed handshake and
 * watches it with a keepalive. start registers the control service, starts the transport, then
 * suspends until the client calls awaitServicesRegistered; only then are the factory services
 * registered and their names handed back to the waiting client. Client pings are timestamped into
 * a shared flow, and a stale ping cancels the server job, which also cancels every deferred here,
 * since each is a child of that job. On process exit the server publishes its disconnect reason
 * and waits briefly for the client to confirm it.
 */
package com.jetbrains.toolbox.rpc

import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.agentNetworkApi.internal.ClientDisconnectReason
import com.jetbrains.toolbox.agentNetworkApi.internal.ControlService
import com.jetbrains.toolbox.agentNetworkApi.internal.ServerDisconnectReason
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.rpc.krpc.KrpcConfig
import kotlinx.rpc.krpc.server.KrpcServer
import kotlinx.rpc.registerService
import org.tinylog.kotlin.Logger
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext

class ToolboxKrpcServer(
  rpcServerConfig: KrpcConfig.Server,
  private val transport: RemoteToolboxStreamTransport,
  private val rpcFactories: List<ToolboxRPCFactory<*>>,
  private val exitTrigger: ExitTrigger,
  private val clock: Clock,
  private val keepaliveTimeout: Duration,
) : KrpcServer(rpcServerConfig, transport.krpcTransport), CoroutineScope by transport.krpcTransport {
  private val serverJob = coroutineContext.job
  private val serverScope = CoroutineScope(coroutineContext)

  private val clientBound = CompletableDeferred<Unit>(serverJob)
  private val servicesRegistered = CompletableDeferred<List<String>>(parent = serverJob)
  private val timeout = CompletableDeferred<Instant>(parent = serverJob)
  /**
   * replay = 1 keeps the latest timestamp, so the emit in init does not suspend and checkKeepalive
   * still sees that value when it starts collecting afterwards.
   */
  private val clientTimeoutFlow = MutableSharedFlow<Instant>(replay = 1)
  val serverQuit = CompletableDeferred<ServerDisconnectReason>(parent = serverJob)

  // This is needed to make sure that when the server exits it will wait for the client to send the reason
  // otherwise it can happen that by the time the client calls the server to give it the reason the server is
  // already dead
  val reasonReceived = CompletableDeferred<Unit>(serverJob)
  val quit = CompletableDeferred<ClientDisconnectReason>(serverJob)

  init {
    exitTrigger.beforeExit(::beforeExitCallback)
    // The callback is removed once the server job ends, so the exit trigger stops calling into a
    // stopped server.
    serverJob.invokeOnCompletion {
      exitTrigger.unregisterBeforeExitCallback(::beforeExitCallback)
    }
    serverScope.launch {
      // Seeds the flow with the start time so the keepalive check has a reference point before the
      // first client ping.
      clientTimeoutFlow.emit(clock.now())
      val lastClientPing = checkKeepalive(clientTimeoutFlow, clock, keepaliveTimeout)
      if (lastClientPing != null) {
        timeout.complete(lastClientPing)
      }
    }
  }

  suspend fun waitUntilReasonReceived(timeout: Duration) {
    try {
      withTimeoutOrNull(timeout) { reasonReceived.await() }
    }
    catch (e: CancellationException) {
      // If reasonReceived was cancelled because the server job ended, await throws; ensureActive
      // rethrows only when the caller itself is cancelled, so otherwise this returns as if the
      // wait had just finished.
      currentCoroutineContext().ensureActive()
    }
  }

  private suspend fun beforeExitCallback() {
    // Only the first completion counts, so an earlier reason is kept; the client's pending
    // getServerDisconnectReason returns whichever reason was set.
    serverQuit.complete(ServerDisconnectReason.SERVER_EXIT)
    waitUntilReasonReceived(10.seconds)
  }

  suspend fun start() {
    Logger.info("+++++++ Starting Toolbox RPC server")

    Logger.info("+++++++ Registering control service")
    registerService<ControlService> { ControlServiceImpl(serverScope.coroutineContext) }

    Logger.info("+++++++ Starting server transport")
    transport.startTransport()

    // Armed before the client binds, so a client that stalls before binding times out too, and
    // clientBound.await() below then fails with the cancelled serverJob.
    serverScope.launch {
      val timedOut = timeout.await()
      // For a last ping 30 seconds before now, diff is 30 s and is logged as 30000 millis.
      val diff = clock.now() - timedOut
      Logger.info("Server finished connection due to timeout. Last client ping received ${diff.inWholeMilliseconds} millis ago")
      serverJob.cancel("Server finished connection due to timeout")
    }

    Logger.info("+++++++ Waiting for client bind")
    clientBound.await()
    Logger.info("+++++++ Client bound. Registering services")

    // mapNotNull drops classes with no simple name, such as anonymous ones, so this list can be
    // shorter than rpcFactories.size; names of factories that fail below are still included.
    val rpcNames = rpcFactories.mapNotNull { it.clazz.simpleName }
    for (rpc in rpcFactories) {
      try {
        // A failing factory is logged and skipped, so the others still register and the waiting
        // client is still released.
        rpc.registerOn(this, serverScope.coroutineContext)
      }
      catch (e: Exception) {
        Logger.error(e, "Exception while starting RPC server ${rpc.clazz}")
      }
    }

    Logger.info("+++++++ Registered KRPC servers for ${rpcFactories.size} RPCs, namely: $rpcNames")
    servicesRegistered.complete(rpcNames)
  }

  inner class ControlServiceImpl(serviceContext: CoroutineContext) : ControlService {
    val coroutineContext: CoroutineContext = serviceContext

    override suspend fun sendClientDisconnect(reason: ClientDisconnectReason) {
      quit.complete(reason)
    }

    override suspend fun getServerDisconnectReason(): ServerDisconnectReason {
      return serverQuit.await()
    }

    override suspend fun serverReasonReceived() {
      reasonReceived.complete(Unit)
    }

    override suspend fun awaitServicesRegistered(): List<String> {
      Logger.info("Client bound")
      // Completing clientBound resumes start, and the client then stays suspended here until every
      // factory has been tried.
      clientBound.complete(Unit)
      return servicesRegistered.await()
    }

    override fun keepalive(clientFlow: Flow<Unit>): Flow<Unit> {
      // Each client ping refreshes the timestamp; the collector runs in serverScope, so it stops
      // when the server job is cancelled.
      serverScope.launch {
        clientFlow.collect {
          clientTimeoutFlow.emit(clock.now())
        }
      }
      return tickerFlow(1.seconds)
    }
  }
}
