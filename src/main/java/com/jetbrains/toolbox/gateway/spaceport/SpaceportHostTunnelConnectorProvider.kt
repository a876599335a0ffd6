/*
 * Forwards a local TCP port to a remote IDE through a relay WebSocket, reconnecting whenever an
 * attempt ends. Each forwarded port gets a handle with its own coroutine scope under the plugin
 * scope, a listening socket on a free local port, and one background loop. Each pass of the loop
 * runs in a child attempt scope: it waits for the thin client to connect, fetches relay data
 * through waitForRdConnection, then opens the relay with withRelayWebSocket. From then on the
 * relay listener writes incoming frames to the client, while the loop reads from the client and
 * sends frames. The attempt scope is cancelled and joined before the next pass; closing the handle
 * cancels the whole scope.
 */
package com.jetbrains.toolbox.gateway.spaceport

import com.jetbrains.toolbox.api.core.diagnostics.Logger
import com.jetbrains.toolbox.api.remoteDev.connection.ForwardedConnection
import com.jetbrains.toolbox.api.remoteDev.connection.ForwardedConnectionHandle
import com.jetbrains.toolbox.api.remoteDev.connection.HostTunnelConnector
import java.io.EOFException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.nio.ByteBuffer
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

/**
 * Provides the HostTunnelConnector that connects to Spaceport services to access remote IDE.
 */
class SpaceportHostTunnelConnectorProvider(
    private val pluginScope: CoroutineScope,
    private val logger: Logger,

    private val userId: String,
    private val fetchRdConnectionInfo: suspend (String) -> RdConnectionInfo,
) {

    fun createConnector(): HostTunnelConnector = SpaceportHostTunnelConnector()

    private val messagesCountLog = 200

    inner class SpaceportForwardedConnectionHandle(private val remotePort: Int, private val localAddress: InetAddress) :
        ForwardedConnectionHandle {
        /**
         * The counter is shared by all providers, so ids are unique within the process; the first
         * id is 8001. The id appears in log prefixes and in the relay URI.
         */
        private val connectionId = connectionIdCounter.incrementAndGet()
        /**
         * The prefix ends in ")" so each attempt can drop that character and append "-attempt)",
         * e.g. HostConnection(u-8001) becomes HostConnection(u-8001-3).
         */
        private val connectionLogPrefix = "HostConnection($userId-${connectionId})"
        init {
            logger.info("$connectionLogPrefix: start")
        }

        /**
         * A separate Job parented to the plugin job means cancelling this handle leaves the plugin
         * running, while cancelling the plugin scope cancels every handle. IO is used because the
         * loop blocks on socket reads.
         */
        private val hostConnectionScope = CoroutineScope(pluginScope.coroutineContext + CoroutineName(connectionLogPrefix) + Dispatchers.IO + Job(pluginScope.coroutineContext.job))
            .apply {
                logCancellationMessage(logger, connectionLogPrefix)
            }
        /**
         * Returns as soon as a local port is bound; the relay loop keeps running in the background
         * until the handle is closed.
         */
        override suspend fun getForwardedConnection(): ForwardedConnection {
            // allocate free port
            val clientSocketConnection = ServerSocketChannel.open().bind(InetSocketAddress(localAddress, 0))
            // Tied to the handle scope rather than to an attempt scope, so the listening socket
            // outlives reconnects.
            hostConnectionScope.invokeOnCancellation {
                clientSocketConnection.close()
            }

            // Binding to port 0 let the OS choose a free port; it is read back here and later
            // returned as the local port.
            val clientPort = clientSocketConnection.socket().localPort

            val connectionBroker = ThinClientConnectionBroker(logger, hostConnectionScope, clientPort, clientSocketConnection)

            logger.info("$connectionLogPrefix: socket for thinclient ${clientSocketConnection.socket()}")

            hostConnectionScope.launch {
                var attempt = 0
                var lastSuccessfulAttempt = 0

                while (isActive) {
                    attempt++
                    val attemptConnectionLogPrefix = connectionLogPrefix.dropLast(1) + "-$attempt)"

                    // Each attempt gets its own Job under the host job, so ending one attempt
                    // leaves the loop running, and closing the handle also ends the current
                    // attempt.
                    val connectionAttemptScope = CoroutineScope(hostConnectionScope.coroutineContext + CoroutineName(attemptConnectionLogPrefix) + Job(hostConnectionScope.coroutineContext.job))
                    try {
                        connectionAttemptScope.logCancellationMessage(logger, attemptConnectionLogPrefix)

                        val clientConnection = waitForClientConnection(connectionAttemptScope, attemptConnectionLogPrefix, connectionBroker)
                        connectionAttemptScope.invokeOnCancellation {
                            clientConnection.close()
                        }

                        val connectionData = waitForRdConnection(attemptConnectionLogPrefix, fetchRdConnectionInfo)

                        // For example, user u, connection 8001 and attempt 2 give
                        // <relayLink>/u-8001-2.
                        val uri = URI(connectionData.relayLink + "/" + userId + "-" + connectionId + "-" + attempt)

                        // Only binary frames are overridden here; lifecycle events reach the
                        // logging and cancelling wrapper in withRelayWebSocket.
                        val relayListener = object : WebSocketListener() {
                            // forwards data received from the relay to the thin client
                            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                                try {
                                    val buffer = bytes.asByteBuffer()
                                    // A channel write may take only part of the buffer, so it
                                    // repeats until the frame is fully written.
                                    while (buffer.hasRemaining()) {
                                        clientConnection.write(buffer)
                                    }
                                } catch (t: Throwable) {
                                    logger.info(t, "$attemptConnectionLogPrefix: error writing to thinclient")
                                    // Drops the relay so this attempt ends instead of silently
                                    // losing data.
                                    webSocket.cancel()
                                }
                            }
                        }

                        // If relayAuthData is null, checkNotNull throws IllegalStateException,
                        // which is handled like any other failed attempt.
                        withRelayWebSocket(logger, attemptConnectionLogPrefix, connectionAttemptScope, uri, checkNotNull(connectionData.relayAuthData), relayListener) { relayWebSocket ->
                            logger.info("$attemptConnectionLogPrefix: relay connected")

                            lastSuccessfulAttempt = attempt

                            // One 64 KiB buffer is reused; each read is sent as a single binary
                            // frame.
                            val clientData = ByteBuffer.allocate(64 * 1024)
                            var counter = 0

                            while (isActive) {
                                try {
                                    val bytesRead = clientConnection.read(clientData)
                                    // A result of -1 means the client closed its side; this
                                    // attempt ends, and the next one waits for a new client
                                    // connection.
                                    if (bytesRead < 0) {
                                        throw EOFException("$attemptConnectionLogPrefix: thinclient [${clientConnection.hashCode()}] read eof")
                                    }

                                    // flip exposes [0, bytesRead) for toByteString, which copies
                                    // those bytes; clear then readies the buffer for the next
                                    // read.
                                    clientData.flip()
                                    val sent = relayWebSocket.send(clientData.toByteString())
                                    // send returns false when the socket cannot take the message,
                                    // for example when it is closing.
                                    if (!sent) {
                                        throw IllegalStateException("$attemptConnectionLogPrefix: failed to send data to ws")
                                    }
                                    clientData.clear()

                                    if (counter++ == 1 || counter % messagesCountLog == 0) {
                                        logger.debug ("$attemptConnectionLogPrefix: messages sent from client $counter")
                                    }
                                } catch (t: Throwable) {
                                    // Cancellation passes through unlogged; other errors make
                                    // withRelayWebSocket close with code 1011 before reaching the
                                    // outer catch.
                                    if (t is CancellationException) {
                                        throw t
                                    }

                                    logger.info(t, "$attemptConnectionLogPrefix: error reading from thinclient")
                                    throw t
                                }
                            }
                        }
                    } catch (t: Throwable) {
                        // If the loop itself was cancelled (handle closed), this rethrows instead
                        // of logging a failure and reconnecting.
                        ensureActive()

                        logger.info(t, "$attemptConnectionLogPrefix: connection failed with error")
                        connectionAttemptScope.cancel("relay handler completed: ${t.message}", t)
                    } finally {
                        // Runs on every outcome; if the scope is already cancelled, this call has
                        // no effect.
                        connectionAttemptScope.cancel("relay handler completed")

                        // cancellation is rethrown, any other failure is only logged
                        val joinResult = try {
                            // Waits for the attempt's cancellation watchers to finish, so the
                            // client channel is closed before the next attempt. join throws
                            // CancellationException only when the loop itself is cancelled, and
                            // that stops the loop.
                            Result.success(connectionAttemptScope.coroutineContext.job.join())
                        } catch (e: CancellationException) {
                            throw e
                        } catch (t: Throwable) {
                            Result.failure(t)
                        }
                        joinResult.exceptionOrNull()?.let {
                            if (it !is CancellationException) {
                                logger.info(it, "$attemptConnectionLogPrefix: failed to complete connection")
                            }
                        }
                    }

                    // If attempt 3 connected and then dropped, the wait is 1 s. Failing attempts 4
                    // and 5 then wait 2 s and 3 s, and the wait stays at 5 s from attempt 7 on. A
                    // first attempt that never connects waits 2 s.
                    val secondsBeforeReconnect = (attempt - lastSuccessfulAttempt + 1).coerceAtMost(5)
                    logger.info("$attemptConnectionLogPrefix: relay handler completed, will reconnect in $secondsBeforeReconnect seconds")
                    delay(1000 * secondsBeforeReconnect.toLong())
                }
            }

            return ForwardedConnection(clientPort, remotePort)
        }

        override fun close() {
            logger.info("$connectionLogPrefix: closing thinclient connection")
            // Returns at once; the loop stops when its blocking socket call fails or at its next
            // suspension point.
            hostConnectionScope.cancel("ForwardedConnection.close called")
        }

        private suspend fun waitForClientConnection(connectionAttemptScope: CoroutineScope, attemptPrefix: String, connectionBroker: ThinClientConnectionBroker): SocketChannel {
            logger.info("$attemptPrefix: waiting for new connection attempt from the client on :${connectionBroker.port}")

            // withContext keeps the wait inside the loop's coroutine, so cancelling the handle
            // also cancels the wait.
            return withContext(Dispatchers.IO) {
                connectionAttemptScope.awaitClientConnection(connectionBroker, attemptPrefix)
            }
        }
    }

    private inner class SpaceportHostTunnelConnector : HostTunnelConnector {
        /**
         * Protocol and remoteAddress are ignored; each call makes a new handle with its own local
         * port and loop.
         */
        override fun forwardIdePort(
            protocol: HostTunnelConnector.Protocol,
            remoteAddress: InetAddress,
            remotePort: Int,
            localAddress: InetAddress,
        ): ForwardedConnectionHandle {
            return SpaceportForwardedConnectionHandle(remotePort, localAddress)
        }
    }
}

/**
 * Source of connection ids, starting at 8000.
 */
private val connectionIdCounter = AtomicLong(8000L)
