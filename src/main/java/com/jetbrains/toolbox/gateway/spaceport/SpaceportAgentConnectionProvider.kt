/*
 * Bridges a Toolbox client to a remote Toolbox Agent over a WebSocket relay. Each handle from
 * createAgentConnection owns a coroutine scope and two pipe pairs. getAgentConnection fetches
 * relay info under a provider-wide mutex, starts a handler in that scope and returns the pipe ends
 * at once. The handler opens the relay socket, waits until the relay is ready and deploys the
 * agent, either by sending a download URL or by uploading a local file in chunks followed by its
 * SHA-256. It then forwards each text line the client writes to the relay. Cancelling the scope
 * ends the connection, so every failure or completion path cancels it.
 */
package com.jetbrains.toolbox.gateway.spaceport

import java.util.concurrent.atomic.AtomicLong
import com.jetbrains.toolbox.api.core.diagnostics.Logger
import com.jetbrains.toolbox.api.remoteDev.connection.AgentConnection
import com.jetbrains.toolbox.api.remoteDev.connection.AgentConnectionHandle
import com.jetbrains.toolbox.common.io.bytes
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.gateway.ToolboxAgentDistribution
import com.jetbrains.toolbox.gateway.ToolboxAgentDistribution.Available
import com.jetbrains.toolbox.gateway.ToolboxAgentDistribution.Unavailable
import com.jetbrains.toolbox.gateway.ToolboxAgentDistributionProvider
import com.jetbrains.toolbox.gateway.ToolboxAgentSource.Downloadable
import com.jetbrains.toolbox.gateway.ToolboxAgentSource.LocalSnapshot
import com.jetbrains.toolbox.gateway.spaceport.utils.Once
import com.jetbrains.toolbox.platform.CpuArch
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.OutputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.util.concurrent.CancellationException
import kotlin.io.path.fileSize
import kotlin.io.path.inputStream
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit
import okhttp3.WebSocket
import okio.ByteString.Companion.toByteString

/**
 * pluginScope is the parent of every connection scope, and fetchRdConnectionInfo is handed to
 * waitForRdConnection to get the relay channel, host and token.
 */
class SpaceportAgentConnectionProvider(
  private val pluginScope: CoroutineScope,
  private val agentProvider: ToolboxAgentDistributionProvider,
  private val logger: Logger,
  private val userId: String,
  private val fetchRdConnectionInfo: suspend (channelId: String) -> RdConnectionInfo
) {
  /**
   * Prefixes of control frames sent to the relay as binary messages, each followed by its value;
   * for example, tbaRedeployFlagMsg + true gives "tba.redeploy.true".
   */
  companion object {
    private const val tbaShaMsg = "tba.sha256."
    private const val tbaUrlMsg = "tba.url."
    private const val tbaDeployMsg = "tba.deploy."
    private const val tbaRedeployFlagMsg = "tba.redeploy."
  }

  /**
   * Buffer size in bytes for both PipedInputStreams. It replaces the JDK default of 1024, so a
   * writer blocks less often while the other side is slow.
   */
  private val increasedPipeSize = 65536

  /**
   * A 10 s ping lets OkHttp notice a dead relay link and report it to the listener.
   */
  private val okHttpClient = OkHttpClient.Builder().pingInterval(10, TimeUnit.SECONDS).build()
  /**
   * Shared by every handle from this provider, so only one waitForRdConnection call runs at a time
   * across all connections.
   */
  private val reconnectionLock = Mutex()

  /**
   * Each call returns an independent handle with its own id, scope and pipes. Nothing connects
   * until getAgentConnection is called, and redeploy is read later by deployToolboxAgent.
   */
  fun createAgentConnection(redeploy: Boolean): AgentConnectionHandle {
    return object : AgentConnectionHandle {
      /**
       * The counter starts at 7000 and incrementAndGet runs before the read, so the first handle
       * gets id 7001.
       */
      private val connectionId: Long = connectionIdCounter.incrementAndGet()
      private val connectionLogPrefix = "TbaConnection($userId-$connectionId)"

      // connectionScope - is a child of pluginScope, since we want to cancel all connection jobs when plugin cancels
      private val agentConnectionScope =
        CoroutineScope(pluginScope.coroutineContext + CoroutineName(connectionLogPrefix) + Dispatchers.IO + Job(parent = pluginScope.coroutineContext.job)).apply {
          logCancellationMessage(logger, connectionLogPrefix)
        }

      // helper object, to pass data between writer and reader
      private val agentOutput = PipedOutputStream().also {
        // Data path: the relay listener gets agentOutput, whose bytes reach the caller through
        // clientInput. Whatever the caller writes to clientOutput comes out of clientReader and is
        // sent to the relay line by line.
        agentConnectionScope.closeOnCancellation(it)
      }

      // JB toolbox reads from this pipe and receives data from Toolbox Agent
      private val clientInput = PipedInputStream(agentOutput, increasedPipeSize).also {
        agentConnectionScope.closeOnCancellation(it)
      }

      // helper object, to pass data between writer and reader
      private val clientOutput = PipedOutputStream().also {
        agentConnectionScope.closeOnCancellation(it)
      }

      // helper object, connected to [clientOutput], to read Lines of Text from
      private val clientReaderInput = PipedInputStream(clientOutput, increasedPipeSize).also {
        agentConnectionScope.closeOnCancellation(it)
      }
      /**
       * Kotlin's bufferedReader decodes as UTF-8, and readLine strips the terminator, which is why
       * the forwarding loop appends "\n" again.
       */
      private val clientReader = clientReaderInput.bufferedReader().also {
        agentConnectionScope.closeOnCancellation(it)
      }

      /**
       * NonCancellable lets close finish even if the caller is already cancelled. withContext
       * returns only after the launched logging child has also joined the scope. Errors are logged
       * and rethrown, and completion is logged in every case.
       */
      private val closeOnce = Once {
        try {
          withContext(pluginScope.coroutineContext + NonCancellable) {
            launch {
              logger.info("$connectionLogPrefix.closeOnce: start")
              try {
                agentConnectionScope.cancel("AgentConnectionHandle.close called")
                agentConnectionScope.coroutineContext.job.join()
                logger.info("$connectionLogPrefix.closeOnce: completed")
              } catch (t: Throwable) {
                logger.error(t, "$connectionLogPrefix.closeOnce: Failed with [${t::class.simpleName}] ${t.message}")
              }
            }
            agentConnectionScope.cancel("AgentConnectionHandle.close called")
            agentConnectionScope.coroutineContext.job.join()
          }
        } catch (t: Throwable) {
          logger.error(t, "$connectionLogPrefix: AgentConnectionHandle.close failed with [${t::class.simpleName}] ${t.message}")
          throw t
        } finally {
          logger.info("$connectionLogPrefix: AgentConnectionHandle.close completed")
        }
      }

      /**
       * Returns the streams right after launching the handler, before the socket opens. Until
       * forwarding starts, caller writes pile up in the 64 KiB pipe and then block. Any failure
       * before the launch cancels the scope and is rethrown.
       */
      override suspend fun getAgentConnection(): AgentConnection {
        try {
          logger.info("$connectionLogPrefix: start")

          val connectionInfo = reconnectionLock.withLock(connectionLogPrefix) {
            waitForRdConnection(connectionLogPrefix, fetchRdConnectionInfo)
          }

          // Launch new job and return the connection reference
          agentConnectionScope.launch {
            try {
              connectionHandler(agentConnectionScope, connectionLogPrefix, connectionInfo, agentOutput, clientReader)
            } catch (t: Throwable) {
              // Cancellation is the normal way a connection ends, so it is not logged.
              if (t is CancellationException) {
                // ignore CancellationException
                return@launch
              }
              // isActive tells an unexpected failure, logged at info, from one that happened after
              // the scope was already being cancelled, logged at debug.
              if (this.isActive) {
                logger.info("$connectionLogPrefix: connectionHandler failed with ${t::class.simpleName}: ${t.message}\n\tat ${washedStacktrace(t)}")
              } else {
                logger.debug(t, "$connectionLogPrefix: connectionHandler failed with [${t::class.simpleName}] ${t.message}\n\tat ${washedStacktrace(t)}")
              }
            } finally {
              logger.info("$connectionLogPrefix: connectionHandler completed")
              // Cancelling the scope on any exit lets the caller see the connection end, whether
              // the handler finished normally or failed.
              agentConnectionScope.cancel("connectionHandler completed")
            }
          }
          return AgentConnection(clientInput, clientOutput)
        } catch (t: Throwable) {
          agentConnectionScope.cancel("AgentConnectionHandle.getAgentConnection failed with [${t::class.simpleName}] ${t.message}")
          throw t
        }
      }

      override suspend fun close() {
        logger.info("$connectionLogPrefix: AgentConnectionHandle.close called")
        closeOnce()
      }

      /**
       * Because it uses withContext, this returns only when the launched forwarding coroutine
       * finishes, so the caller's finally runs after forwarding ends. The parameters carry the
       * same values as the handle's fields of the same names.
       */
      private suspend fun connectionHandler(
        agentConnectionScope: CoroutineScope,
        connectionLogPrefix: String,
        connectionData: RdConnectionInfo,
        agentOutput: OutputStream,
        clientReader: BufferedReader
      ): Unit = withContext(Dispatchers.IO) {

        // Pipe JB from stdin to ToolboxAgent
        val relayChannelId = connectionData.channelId
        val wdUrl = "wss://${connectionData.controlPlaneHost}/~\$T_W_D?channelId=${relayChannelId}&userId=${userId}&role=worker"
        logger.info("$connectionLogPrefix: worker URL: $wdUrl")
        val relayListener = ReceiveFlowWebSocketListener(logger, connectionLogPrefix, agentOutput)
        val relayWebSocket = okHttpClient.newWebSocket(
          Request.Builder().url(wdUrl).header("Authorization", "Bearer ${connectionData.token}").build(),
          relayListener
        ).also {
          // Cancelling the connection scope cancels the socket, and OkHttp then drops any queued
          // messages.
          agentConnectionScope.invokeOnCancellation { _ -> it.cancel() }
        }

        // Deployment and forwarding start only after this returns.
        relayListener.awaitRelayReady()

        // deploys the agent, then forwards every line read from TB to the relay
        val transmitToRelay: suspend (WebSocket) -> Unit = { relayWebSocket ->
          logger.info("$connectionLogPrefix TB -> Relay: Deploying TBA, redeploy=$redeploy")
          deployToolboxAgent(connectionLogPrefix, relayWebSocket, redeploy)

          logger.info("$connectionLogPrefix TB -> Relay: Starting to transmit data")
          var firstMessageReceived = false
          try {
            // read messages from TB and provide them
            while (true) {
              // Blocks an IO thread until a full line arrives. It returns null once clientOutput
              // is closed and the pipe is drained.
              val line = clientReader.readLine()
              if (line == null) {
                logger.info("$connectionLogPrefix TB -> Relay: TB EOF")
                break
              }

              if (!firstMessageReceived) {
                logger.info("$connectionLogPrefix TB -> Relay: First message received from TB")
              }
              // OkHttp returns false when the socket is closing, closed or failed, or when its
              // outgoing queue would pass 16 MiB. Here that is only logged and the loop continues.
              if (!relayWebSocket.send(line + "\n")) {
                logger.info("$connectionLogPrefix TB -> Relay: Failed to send message to Relay")
              }
              if (!firstMessageReceived) {
                logger.info("$connectionLogPrefix TB -> Relay: First message sent to Relay")
                firstMessageReceived = true
              }
            }
          } finally {
            logger.info("$connectionLogPrefix TB -> Relay: completed")
          }
        }

        // exchange with WebSocket
        launch {
          try {
            transmitToRelay(relayWebSocket)
          } catch (e: Throwable) {
            when (e) {
              // ignore CancellationException
              is CancellationException -> return@launch
              else -> {
                if (isActive) {
                  logger.info("$connectionLogPrefix TB -> Relay: failed with ${e::class.simpleName}: ${e.message}\n\tat ${washedStacktrace(e)}")
                } else {
                  logger.debug(e, "$connectionLogPrefix TB -> Relay: failed for [${e::class.simpleName}] ${e.message}\n\tat ${washedStacktrace(e)}")
                }
              }
            }
          } finally {
            logger.info("$connectionLogPrefix: connectionHandler: transmitToRelay completed")
            // Reaching client EOF or failing while forwarding ends the whole connection, closing
            // the streams and the socket.
            agentConnectionScope.cancel("connectionHandler: transmitToRelay completed")
          }
        }
      }
    }
  }

  /**
   * Always asks for the Linux x86_64 build. An error thrown here leaves the forwarding lambda
   * before any client data is sent, and the connection is then cancelled. Only the Downloadable
   * branch sends the redeploy flag; it sends the URL and returns with no upload or checksum.
   */
  private suspend fun deployToolboxAgent(connectionLogPrefix: String, relayWebSocket: WebSocket, redeploy: Boolean) {
    val distribution: ToolboxAgentDistribution = agentProvider.get(OS.Type.Linux, CpuArch.X86_64)
    when (distribution) {
      is Unavailable -> {
        logger.error("$connectionLogPrefix: Failed to get Toolbox Agent distribution - $distribution")
        error("Failed to get Toolbox Agent distribution - $distribution")
      }

      is Available -> {
        when (val source = distribution.source) {
          is Downloadable -> {
            logger.debug("$connectionLogPrefix: Passing redeploy=$redeploy to Toolbox Agent")
            relayWebSocket.send((tbaRedeployFlagMsg + redeploy).toByteArray().toByteString())

            logger.debug("$connectionLogPrefix: Deploying Toolbox Agent from the link: ${source.uri}")
            relayWebSocket.send((tbaUrlMsg + source.uri).toByteArray().toByteString())
            return
          }

          is LocalSnapshot -> {
            // The size is read before opening the stream so the deploy frame can announce the
            // total length.
            val size = source.path.toNioPath().fileSize()
            val stream = source.path.toNioPath().inputStream().buffered()
            logger.debug("$connectionLogPrefix: Agent file path: ${source.path}")
            // uploadToolboxAgent closes the stream through use.
            uploadToolboxAgent(connectionLogPrefix, relayWebSocket, stream, size, distribution)
          }
        }
      }
    }
  }

  /**
   * Frame order: "tba.deploy.<size>" (0 when the length is null), then binary chunks of at most 1
   * MiB, then "tba.sha256.<hash>". For example, a 2.5 MiB file read in full chunks goes as 1, 1
   * and 0.5 MiB frames.
   */
  private suspend fun uploadToolboxAgent(
    connectionLogPrefix: String, relayWebSocket: WebSocket,
    inputStream: BufferedInputStream, contentLength: Long?, distribution: Available
  ) {

    return inputStream.use {
      logger.debug("$connectionLogPrefix: ToolboxAgent deploy started")
      relayWebSocket.send((tbaDeployMsg + ((contentLength ?: 0))).toByteArray().toByteString())
      var sendBytes = 0
      val mb1 = 1024 * 1024
      val fileBytes = ByteArray(mb1)
      while (true) {
        val receivedBytes = inputStream.read(fileBytes)
        if (receivedBytes == -1) {
          // finished reading
          logger.debug("$connectionLogPrefix: ToolboxAgent deploy finished")
          break
        }

        val sent = relayWebSocket.send(fileBytes.toByteString(0, receivedBytes))
        // Backpressure: this polls every 10 ms until OkHttp's queue is at most 1 MiB, so at most
        // about 2 MiB is queued after the next send. That stays far below the 16 MiB limit at
        // which send fails.
        while (relayWebSocket.queueSize() > mb1) {
          // slow down
          delay(10)
        }
        sendBytes += receivedBytes
        // Unlike the line-forwarding loop, a refused send aborts the upload by throwing. With
        // 1048576 of 2097152 bytes sent, the trace reads "Sent 50.0%".
        if (sent) {
          if (contentLength != null) {
            val percent = String.format("%.1f", 100f * sendBytes / contentLength)
            logger.trace("Sent $percent%")
          } else {
            logger.trace("Sent ${sendBytes.bytes.toString(2)}")
          }
        } else {
          logger.error("$connectionLogPrefix: Failed to upload toolbox agent")
          error("Failed to send toolbox upload frame")
        }
      }
      relayWebSocket.send((tbaShaMsg + distribution.sha256).toByteArray().toByteString())
    }
  }
}

/**
 * Shared by every provider in the process and used only to make the log prefixes distinct.
 */
private val connectionIdCounter = AtomicLong(7000)

/**
 * Picks the first stack frame whose class name contains this package, so logs show where in this
 * package the error surfaced. It gives null, printed as "null", when no frame matches.
 */
private fun washedStacktrace(e: Throwable): String? = e.stackTrace.firstOrNull { it.className.contains("com.jetbrains.toolbox.gateway.spaceport") }?.toString()
