/*
 * Listens on an ephemeral local port and, for each client, opens a socket through the ssh
 * process's proxy to the remote port, then copies bytes both ways. Every accept loop and copy job
 * runs in one child scope. close tears the whole forward down: it stops accepting, cancels that
 * scope and closes all bridged sockets.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.api.remoteDev.connection.ForwardedConnection
import com.jetbrains.toolbox.api.remoteDev.connection.ForwardedConnectionHandle
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import org.tinylog.kotlin.Logger

/**
 * A port on [localAddress] whose connections reach [remotePort] on [remoteAddress] through the
 * SOCKS proxy of [sshProcess].
 */
class SshForwardedConnectionHandle(
  private val localAddress: InetAddress,
  private val remoteAddress: InetAddress,
  private val remotePort: Int,
  private val sshProcess: SshProcess,
  outerScope: CoroutineScope,
) : ForwardedConnectionHandle {
  /**
   * A child Job of the outer scope's job: cancelling the outer scope stops this handle, while
   * close cancels only this handle.
   */
  private val scope = CoroutineScope(outerScope.coroutineContext + Job(outerScope.coroutineContext[Job]) + Dispatchers.IO)
  private val serverSocket = ServerSocket().apply { bind(InetSocketAddress(localAddress, 0)) }
  private val bridgedSockets = ConcurrentHashMap.newKeySet<Socket>()

  init {
    scope.launch {
      while (isActive) {
        val client = try {
          // runInterruptible lets cancellation interrupt the blocking accept; closing the server
          // socket also makes accept throw, which ends the loop.
          runInterruptible { serverSocket.accept() }
        } catch (e: Exception) {
          break
        }
        launch {
          try {
            val remote = sshProcess.createSocketOverProxy(localAddress, remoteAddress, remotePort)
            // Zero disables the read timeout, so an idle forwarded connection is not dropped.
            remote.soTimeout = 0
            bridge(client, remote)
          } catch (e: Exception) {
            Logger.warn(e, "Failed to forward a connection to ${remoteAddress.hostAddress}:$remotePort")
            client.close()
          }
        }
      }
    }
  }

  private fun bridge(client: Socket, remote: Socket) {
    fun pipe(from: InputStream, to: OutputStream, onEnd: () -> Unit) = scope.launch {
      try {
        runInterruptible { from.transferTo(to) }
      } catch (_: Exception) {
      } finally {
        onEnd()
      }
    }
    bridgedSockets += client
    bridgedSockets += remote
    // When the client stops sending, only the remote's output is shut down, so the remote's reply
    // can still flow back; the end of the other direction closes both sockets.
    pipe(client.getInputStream(), remote.getOutputStream()) { runCatching { remote.shutdownOutput() } }
    pipe(remote.getInputStream(), client.getOutputStream()) {
      client.close(); remote.close()
      bridgedSockets -= client
      bridgedSockets -= remote
    }
  }

  override suspend fun getForwardedConnection(): ForwardedConnection =
    ForwardedConnection(serverSocket.localPort, remotePort)

  override fun close() {
    serverSocket.close()
    scope.cancel()
    bridgedSockets.forEach { runCatching { it.close() } }
  }
}
