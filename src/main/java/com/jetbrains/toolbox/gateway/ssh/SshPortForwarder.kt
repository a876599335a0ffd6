/*
 * Opens TCP connections to a remote address through the SOCKS proxy that an SshProcess exposes on
 * its dynamic forwarding port. SshPortForwarder builds handle objects for forwarded ports and
 * agent connections, and createSocketOverProxy creates the proxy and tries the connect up to three
 * times. Before each attempt it checks that the process is alive and that sshFailures does not
 * report forwarding as prohibited, and either check ends the retries at once. If every attempt
 * fails, the caller gets an IllegalStateException that names the target and whether the process
 * was still alive.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.api.remoteDev.ssh.validation.SshValidationFailure
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import kotlin.math.pow
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import org.tinylog.kotlin.Logger

object SshPortForwarder {
  /**
   * Creates an [SshForwardedConnectionHandle] for [remotePort] on [remoteAddress] and the given [localAddress],
   * running over [sshProcess] within [coroutineScope].
   */
  fun forwardPort(
    localAddress: InetAddress,
    remoteAddress: InetAddress,
    remotePort: Int,
    sshProcess: SshProcess,
    coroutineScope: CoroutineScope,
  ): SshForwardedConnectionHandle = SshForwardedConnectionHandle(localAddress, remoteAddress, remotePort, sshProcess, coroutineScope)

  /**
   * Creates an [SshAgentConnectionHandle] for an agent connection between [remoteAddress] and [localAddress],
   * running over [sshProcess] within [coroutineScope].
   */
  fun forwardAgentConnection(
    localAddress: InetAddress,
    remoteAddress: InetAddress,
    remotePort: Int,
    authToken: String?,
    sshProcess: SshProcess,
    coroutineScope: CoroutineScope,
  ): SshAgentConnectionHandle = SshAgentConnectionHandle(localAddress, remoteAddress, remotePort, authToken, sshProcess, coroutineScope)
}

private const val ESTABLISH_CONNECTION_RETRY_INTERVAL_MS: Long = 100


suspend fun SshProcess.createSocketOverProxy(
  localAddress: InetAddress,
  remoteAddress: InetAddress,
  remotePort: Int,
): Socket {
  /**
   * Tries to connect up to three times with growing delays; gives up early
   * if the process died or forwarding is prohibited.
   */
  suspend fun retryWithFastReturn(
    proxy: Proxy,
    dynamicProxy: Int,
  ): Socket? {
    val attempts = 3
    val initialDelay = 2.toDuration(DurationUnit.SECONDS)
    var attempt = 0
    while (attempt < attempts) {
      try {
        if (!isAlive) {
          return null
        }

        // The server refusing forwarding won't change on a retry, so this returns null without
        // waiting.
        if (sshFailures.value.any { it == SshValidationFailure.SimpleValidationFailures.FORWARDING_PROHIBITED }) {
          return null
        }

        val socket = try {
          Socket(proxy).also { socket ->
            socket.soTimeout = 30_000
            socket.connect(InetSocketAddress(remoteAddress, remotePort))
          }
        }
        catch (t: Throwable) {
          Logger.info(t, "Failed to connect to ${remoteAddress.hostAddress}:$remotePort via $dynamicProxy dynamic proxy. " +
                         "process_alive=${isAlive}, attempt=${attempt + 1}")
          // A failed connect yields null, so the loop goes on to the delay and the next attempt
          // instead of returning.
          null
        }
        if (socket != null) {
          return socket
        }
      }
      catch (e: Exception) {
        // ignored, the next attempt follows
      }
      //wait 2, 4, 8s
      delay(initialDelay * 2.0.pow(attempt))
      attempt++
    }
    return null
  }

  // Without a dynamic forwarding port there is no proxy to connect through, so this throws
  // IllegalStateException before any attempt.
  val dynamicProxy = checkNotNull(dynamicForwardingPort) { "The SSH process doesn't allocate dynamic proxy port" }
  val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress(localAddress, dynamicProxy))
  return retryWithFastReturn(proxy, dynamicProxy)
         ?: error(
           "Failed to connect to ${remoteAddress.hostAddress}:$remotePort via $dynamicProxy dynamic proxy. " +
           "process_alive=${isAlive}")
}
