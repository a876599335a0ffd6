/*
 * Acts as the client side of a local IPC exchange over a Unix domain socket: it connects to the
 * main instance at socketPath, sends one encoded request and returns the text reply.
 * getMainInstancePid and the public sendToMain build the request and check the reply, while the
 * private sendToMain handles connecting, retrying and the write/read cycle. getConnectedChannel
 * performs a single non-blocking connection attempt. writeLn sends INFO to info and every other
 * level to trace.
 */
package com.jetbrains.toolbox.ipc

import com.jetbrains.toolbox.ApplicationStartInfo
import com.jetbrains.toolbox.CommandLineResult
import com.jetbrains.toolbox.log.BootstrapLogger
import java.net.ConnectException
import java.net.SocketException
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.SocketChannel
import java.nio.file.Path
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.delay
import org.tinylog.Level

internal class SecondaryInstance(
  private val logger: BootstrapLogger,
  /** PID of this instance (secondary) */
  private val pid: Long,
  private val socketPath: Path,
  private val socketTimeout: Duration,
) : IpcStartResult {
  /**
   * Waiting is off, so the first connection failure is thrown at once. A reply that cannot be
   * parsed fails through error(), and any other message type fails through require().
   */
  suspend fun getMainInstancePid(logLevel: Level): Long {
    val response = sendToMain(IpcRequest.HealthcheckRequest(pid), waitForMainInstanceListening = false, logLevel = logLevel)

    val healthCheckResponse = try {
      IpcRequest.parseMessage(response)
    } catch (e: IpcRequestParseException) {
      error("unexpected response from the main instance: $response")
    }

    require(healthCheckResponse is IpcRequest.HealthcheckResponse) { "unexpected response from the main instance: ${healthCheckResponse.blurredMessage}" }

    return healthCheckResponse.pid
  }

  /**
   * Waiting is on, so connection failures are retried until socketTimeout runs out. A reply that
   * CommandLineResult.parse turns into null raises MalformedCliResponseException.
   */
  suspend fun sendToMain(isAgent: Boolean, cli: ApplicationStartInfo): CommandLineResult {
    val response = sendToMain(
      value = IpcRequest.SecondaryCliRequest(isAgent, cli.arguments.toList(), pid),
      waitForMainInstanceListening = true,
      logLevel = Level.INFO
    )

    val reply = CommandLineResult.parse(response) ?: throw MalformedCliResponseException(response)

    writeLn(Level.INFO, "Got reply from the main instance")

    return reply
  }

  private suspend fun sendToMain(value: IpcRequest, waitForMainInstanceListening: Boolean, logLevel: Level): String {
    val valueBytes = value.message.encodeToByteArray()
    // The limit is strict because the same buffer later holds the request and then the reply.
    require(valueBytes.size < IpcInstanceFactory.BUFFER_CAPACITY) { "too much data to send: ${valueBytes.size} bytes, max is 16384 bytes" }

    val socketAddress = UnixDomainSocketAddress.of(socketPath)
    writeLn(logLevel, "Connecting to $socketAddress")

    val started = System.nanoTime()
    var toMain: SocketChannel? = null

    // Elapsed time is measured from the first attempt, so the timeout covers all retries together.
    // For example, with a 2 s timeout and refused connections, attempts repeat about every 500 ms
    // until one fails after more than 2 s.
    while (toMain == null) {
      try {
        toMain = getConnectedChannel(socketAddress, logLevel)
      } catch (ex: Throwable) {
        if (!waitForMainInstanceListening) {
          throw ex
        }

        val elapsed = (System.nanoTime() - started).toDuration(DurationUnit.NANOSECONDS)
        if (elapsed > socketTimeout) {
          throw IpcTimeoutException("Connection to the main instance timed out after $socketTimeout")
        }

        val message = ex.message
        // The explanation comes from matching the exception message text and only adds a hint to
        // the log line. Unmatched errors are still retried.
        val explanation = when {
          ex is ConnectException && message?.contains("refused") == true -> "no one is listening at $socketAddress"
          ex is SocketException && message?.contains("maximum connections reached") == true -> "out of ports"
          else -> null
        }

        val reason = if (explanation != null) ". Most likely reason: $explanation." else ""
        if (waitForMainInstanceListening) {
          writeLn(Level.INFO, "Failed to connect to $socketAddress$reason")
        } else {
          logger.warn(ex, "Failed to connect to $socketAddress$reason")
        }
        delay(500.milliseconds) // slow down and retry
      }
    }

    // use closes the channel whether the exchange succeeds or throws. flip sets the limit to the
    // request length, so writeOnce sends only those bytes.
    return toMain.use { channel ->
      val buf = ByteBuffer.allocate(IpcInstanceFactory.BUFFER_CAPACITY)
      buf.put(valueBytes)
      buf.flip()

      writeOnce(channel, buf) { writeLn(logLevel, it) }

      writeLn(logLevel, "waiting for response")
      // The text read here becomes the return value of sendToMain.
      readUntilEof(channel, buf, socketTimeout) { writeLn(logLevel, it) }
    }
  }

  /**
   * If connect() does not finish immediately, finishConnect is polled every 100 ms until
   * socketTimeout. Any failure closes the channel before rethrowing, so no open socket is left
   * behind.
   */
  private suspend fun getConnectedChannel(socketAddress: UnixDomainSocketAddress, logLevel: Level): SocketChannel {
    val channel = SocketChannel.open(StandardProtocolFamily.UNIX)
    try {
      channel.configureBlocking(false)

      val started = System.nanoTime()
      if (channel.connect(socketAddress)) {
        return channel
      }

      while (!channel.finishConnect()) {
        writeLn(logLevel, "finishConnect didn't succeed instantly, retrying in 100ms")
        val elapsed = (System.nanoTime() - started).toDuration(DurationUnit.NANOSECONDS)
        if (elapsed > socketTimeout) {
          throw IpcTimeoutException("Connection to the main instance timed out after $socketTimeout")
        }

        delay(100.milliseconds)
      }

      writeLn(logLevel, "Connected to $socketAddress")

      return channel
    } catch (e: Throwable) {
      channel.close()
      throw e
    }
  }

  private fun writeLn(level: Level, message: String) {
    when (level) {
      Level.TRACE -> logger.trace(message)
      Level.INFO -> logger.info(message)
      else -> logger.trace(message)
    }
  }
}
