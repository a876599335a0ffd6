package com.jetbrains.toolbox.gateway.spaceport

import com.jetbrains.toolbox.api.core.diagnostics.Logger
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

/**
 * The local end of a forwarded IDE port: the client connects to [port], and each relay attempt
 * takes the next connection. Closing the server socket (when [scope] is cancelled) ends a wait.
 */
internal class ThinClientConnectionBroker(
    private val logger: Logger,
    private val scope: CoroutineScope,
    val port: Int,
    private val serverSocket: ServerSocketChannel,
) {
    /**
     * Blocks until the client connects.
     */
    fun accept(attemptPrefix: String): SocketChannel {
        scope.ensureActive()
        return serverSocket.accept().also {
            logger.info("$attemptPrefix: client connected from ${it.remoteAddress}")
        }
    }
}

/**
 * Waits, in this attempt's scope, for the client's next connection on the forwarded port.
 */
internal fun CoroutineScope.awaitClientConnection(broker: ThinClientConnectionBroker, attemptPrefix: String): SocketChannel {
    ensureActive()
    return broker.accept(attemptPrefix)
}
