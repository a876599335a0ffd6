/*
 * Hands out one agent connection forwarded through an SSH process's proxy, and ties its lifetime
 * to that process. The socket is opened lazily the first time it is awaited. A watcher job waits
 * until the SSH process finishes or close() is called, then cancels itself and with it the scope
 * that does the forwarding. close() half-closes the socket, waits for the far side to close, marks
 * the handle closed and asks the process to stop gracefully.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.api.remoteDev.connection.AgentConnection
import com.jetbrains.toolbox.api.remoteDev.connection.AgentConnectionHandle
import com.jetbrains.toolbox.gateway.error.ConnectionError
import java.net.InetAddress
import java.net.Socket
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.tinylog.kotlin.Logger
import kotlin.time.Duration.Companion.seconds

class SshAgentConnectionHandle(
  private val localAddress: InetAddress,
  private val remoteAddress: InetAddress,
  private val remotePort: Int,
  private val authToken: String?,
  private val sshProcess: SshProcess,
  outerScope: CoroutineScope,
) : AgentConnectionHandle {

  private val isClosed = CompletableDeferred<Unit>()
  private val sshProcessFinish = outerScope.launch { sshProcess.awaitFinished() }
  private val forwardersJob = outerScope.launch {
    try {
      awaitClosed()
    }
    finally {
      // This cancels the watcher job, which is the parent of forwardersScope's Job, so any
      // forwarding still in progress is cancelled too.
      cancel()
    }
  }

  private val forwardersScope = CoroutineScope(outerScope.coroutineContext + Job(forwardersJob))

  /**
   * Errors become a Result instead of being thrown, so a failed forward doesn't fail the scope's
   * Job. Cancellation is rethrown so that it still propagates.
   */
  private val forwardedConnection: Deferred<Result<Socket>> = forwardersScope.async(start = CoroutineStart.LAZY) {
    try {
      Result.success(sshProcess.createSocketOverProxy(localAddress, remoteAddress, remotePort))
    }
    catch (e: CancellationException) {
      throw e
    }
    catch (t: Throwable) {
      Result.failure(t)
    }
  }

  override suspend fun getAgentConnection(): AgentConnection {
    val connection = forwardedConnection.await()
      .getOrElse {
        Logger.warn("Failed to forward Agent port. Killing SSH process")
        // Give the SSH process a chance to report its failures before throwing
        sshProcess.awaitOrKill(5.seconds)

        // These are read only after the wait, so failures the process reported while exiting are
        // included.
        val sshFailures = sshProcess.sshFailures.value
        if (sshFailures.isNotEmpty()) {
          throw ConnectionError.fromSshValidationFailure(sshFailures.toList())
        }
        throw it
      }

    // The token is written before the streams are handed out, so it is the first thing the agent
    // receives.
    authToken?.let { token -> connection.getOutputStream().write(token.toByteArray()) }
    return AgentConnection(connection.getInputStream(), connection.getOutputStream())
  }

  override suspend fun close() = withContext(Dispatchers.IO) {
    // Gives up after one second. A forward that fails or times out yields null, and the socket
    // steps are skipped.
    val connection = withTimeoutOrNull(1.seconds) { this@SshAgentConnectionHandle.forwardedConnection.await() }?.getOrNull()
    connection?.shutdownOutput()
    try {
      // Once output is shut down, this read returns when the remote side sends data or closes.
      connection?.getInputStream()?.read()
    }
    catch (e: CancellationException) {
      throw e
    }
    catch (_: Throwable) {
      // this is expected
    }

    // Ends awaitClosed, which lets the watcher job cancel the forwarding scope.
    isClosed.complete(Unit)

    sshProcess.kill(forcefully = false)

  }

  private suspend fun awaitClosed() {
    select {
      sshProcessFinish.onJoin {}
      isClosed.onJoin {}
    }
  }
}
