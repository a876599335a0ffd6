/*
 * Accepts remote Toolbox processes one at a time: it runs a handshake and, if it succeeds,
 * replaces any existing kRPC server with a new one built over a stream transport. serve holds
 * connectionMutex for the whole switch, so the handshake, the notice to the old client and the
 * assignment of currentConnection happen in order. When a server's job completes, its handler
 * clears currentConnection under the same mutex, but only if it still points at that server. A
 * separate coroutine waits for the client's quit reason and then cancels the server.
 */
package com.jetbrains.toolbox.rpc

import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.agentNetworkApi.internal.ServerDisconnectReason
import com.jetbrains.toolbox.rpc.model.HandshakeResult
import com.jetbrains.toolbox.settings.SelfSettings
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import kotlinx.rpc.krpc.rpcServerConfig
import kotlinx.rpc.krpc.serialization.json.json
import org.tinylog.kotlin.Logger

class RemoteToolboxServerImpl(
  private val krpcFactories: List<ToolboxRPCFactory<*>>,
  private val handshakeProcedure: HandshakeProcedure,
  private val exitTrigger: ExitTrigger,
  private val outerScope: CoroutineScope,
  private val selfSettings: StateFlow<SelfSettings>,
  private val clock: Clock,
  private val keepaliveTimeout: Duration = 20.seconds,
) : RemoteToolboxServer {

  /**
   * Written only while connectionMutex is held. serve sets it after a successful start, and the
   * completion handler of that same server's job clears it.
   */
  var currentConnection: ToolboxKrpcServer? = null
  val connectionMutex = Mutex()

  private val rpcServerConfig = rpcServerConfig {
    serialization {
      json()
    }
  }

  override suspend fun serve(process: RemoteToolboxProcess): Job? {
    // Only one client is served at a time, guarded by connectionMutex
    return connectionMutex.withLock {
      Logger.info("Serving ${process.address} with ${krpcFactories.size} RPCs, namely: ${krpcFactories.mapNotNull { it.clazz.simpleName }}")
      // Check if we're able to handshake
      val res = handshakeProcedure.serverPart(process.reader, process.writer, concurrentConnection = currentConnection?.isActive == true)
      Logger.info("Handshake result: $res")
      if (res == HandshakeResult.Success) {
        // Tell the previous client to quit
        currentConnection?.serverQuit?.complete(ServerDisconnectReason.OTHER_CLIENT_REQUEST)
        currentConnection?.waitUntilReasonReceived(10.seconds) // give it a chance
      } else {
        Logger.warn("Handshake with host: ${process.address} failed: ${res.retrieveErrorMessage()}")
        // On a redeploy request, stop the current connection and exit
        val clientFailed = res as? HandshakeResult.ClientFailure
        if (clientFailed?.redeploy == true) {
          Logger.info("Remote client requested server quit.")
          currentConnection?.serverQuit?.complete(ServerDisconnectReason.OTHER_CLIENT_REQUEST)
          currentConnection?.waitUntilReasonReceived(10.seconds)
          exitTrigger.exit("Requested by RPC client")
        }
        return@withLock null
      }

      // cancel the old client
      currentConnection?.cancel("Requested by RPC client")

      // serve the new one
      Logger.info("Constructing stream transport for ${process.address}")

      val transport = RemoteToolboxStreamTransportImpl(
        process,
        outerScope,
        encrypt = false,
        selfSettings = selfSettings
      )

      Logger.info("Constructing kRPC server for ${process.address}")
      val server = ToolboxKrpcServer(
        rpcServerConfig,
        transport,
        krpcFactories,
        exitTrigger,
        clock = clock,
        keepaliveTimeout = keepaliveTimeout
      )

      Logger.info("Starting RPC server for ${transport.address}")
      server.start()
      Logger.info("Started RPC server for ${transport.address}")
      // runServer is launched in outerScope rather than the server's own scope, so it waits for
      // the quit reason apart from the returned job.
      outerScope.launch {
        runServer(server)
      }

      val job = server.coroutineContext.job
      // The handler launches a coroutine because withLock suspends and a completion callback
      // cannot. The identity check stops an older server's completion from clearing a newer
      // server's assignment.
      job.invokeOnCompletion {
        Logger.info("RPC server for ${transport.address} finished. Cleaning connection...")
        // clean the server instance
        outerScope.launch {
          connectionMutex.withLock {
            if (currentConnection == server) {
              currentConnection = null
            }
          }
        }
      }

      // This is assigned last, while the mutex is still held. So even a job that finishes early
      // has its cleanup wait for the lock and then see this server.
      currentConnection = server
      job
    }
  }

  /**
   * Waits until the client says why it leaves, then ends the connection.
   */
  private suspend fun runServer(server: ToolboxKrpcServer) {
    val reason = server.quit.await()
    Logger.info("Client of ${server.coroutineContext} disconnected: $reason")
    // The client's call that said so gets its answer first (its exit waits for it).
    delay(1.seconds)
    server.cancel("Client disconnected: $reason")
  }
}
