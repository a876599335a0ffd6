/*
 * Exposes a Docker container's existing host port bindings as IDE and agent tunnels instead of
 * creating new forwards. The connector only builds handles, and each handle inspects the container
 * when it is asked for a connection, so bindings are read at use time rather than at creation. The
 * IDE handle returns the bound host port, while the agent handle opens a loopback socket to it and
 * retries with growing delays. forwardAgentPort also records the requested port in agentPort.
 */
package com.jetbrains.toolbox.devcontainers.gateway

import com.jetbrains.toolbox.api.remoteDev.connection.AgentConnection
import com.jetbrains.toolbox.api.remoteDev.connection.AgentConnectionHandle
import com.jetbrains.toolbox.api.remoteDev.connection.ForwardedConnection
import com.jetbrains.toolbox.api.remoteDev.connection.ForwardedConnectionHandle
import com.jetbrains.toolbox.api.remoteDev.connection.HostTunnelConnector
import com.jetbrains.toolbox.docker.DockerEngine
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.math.pow
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal data class DockerPortBindingConnector(
    private val dockerEngine: DockerEngine,
    private val containerId: String,
    private val coroutineScope: CoroutineScope
) : HostTunnelConnector {

    /**
     * Inspects the container each time getForwardedConnection runs, so a binding added after the
     * handle was built is still found.
     */
    class DockerPortBindingHandle(
        private val dockerEngine: DockerEngine,
        private val containerId: String,
        private val remotePort: Int
    ) : ForwardedConnectionHandle {
        override suspend fun getForwardedConnection(): ForwardedConnection {
            return withContext(Dispatchers.IO) {
                val container = dockerEngine.inspectContainer(containerId)
                // Looks for the exposed container port and takes its first host binding. For
                // example, container port 8080 bound to host 32768 gives
                // ForwardedConnection(32768, 8080).
                val binding = container.networkSettings.ports.entries.find {
                    it.key.port == remotePort
                }

                if (binding == null) {
                    error("Binding of the port $remotePort not found, while dynamic port forwarding is not supported for Docker containers")
                } else {
                    ForwardedConnection(
                        binding.value.firstOrNull()?.port
                            ?: error("Exposed container port ${binding.key.port} is not bound to any host port"),
                        remotePort
                    )
                }
            }
        }

        override fun close() {
        }
    }

    class DockerAgentPortBindingHandle(
        private val dockerEngine: DockerEngine,
        private val coroutineScope: CoroutineScope,
        private val containerId: String,
        private val remotePort: Int
    ) :
        AgentConnectionHandle {
        /**
         * Resolves the host port the same way as the IDE handle, then connects a loopback socket
         * to that port and wraps the socket's streams.
         */
        override suspend fun getAgentConnection(): AgentConnection {
            return withContext(Dispatchers.IO) {
                val container = dockerEngine.inspectContainer(containerId)
                val binding = container.networkSettings.ports.entries.find {
                    it.key.port == remotePort
                } ?: error("Binding of the port $remotePort not found, while dynamic port forwarding is not supported for Docker containers")

                // From here remotePort holds the bound host port, not the container port, and that
                // is the port the socket connects to.
                val remotePort = binding.value.firstOrNull()
                ?.port
                ?: error("Exposed container port ${binding.key.port} is not bound to any host port")

                // Try to connect to the bound host port, backing off exponentially between attempts
                val connectedSocket = run {
                    // A failed attempt waits initialDelay * 2^attempt: 1, 2, 4, 8, 16, then 32
                    // seconds, for at most six connection attempts.
                    val attempts = 6
                    val initialDelay = 1.seconds
                    for (attempt in 0 until attempts) {
                        try {
                            // Each attempt gets a fresh Socket, because a socket closed after a
                            // failed connect cannot be reconnected.
                            val currSocket = Socket()
                            val result = try {
                                currSocket.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), remotePort))
                                currSocket
                            } catch (e: IOException) {
                                currSocket.close()
                                null
                            }
                            if (result != null) {
                                // Leaves the run block with the connected socket, so the remaining
                                // attempts and delays are skipped.
                                return@run result
                            }
                        } catch (e: Exception) {
                        }
                        delay(initialDelay * 2.0.pow(attempt))
                    }
                    // Reached only when all six attempts fail, which makes the error below fire.
                    null
                }

                connectedSocket?.let { socket ->
                    AgentConnection(
                        socket.inputStream,
                        socket.getOutputStream()
                    )
                } ?: error("Could not connect socket to bound port")
            }
        }

        override suspend fun close() {
        }
    }

    /**
     * Every protocol is accepted, because forwarding relies only on the container's existing
     * bindings.
     */
    override fun isProtocolSupported(protocol: HostTunnelConnector.Protocol): Boolean {
        return true
    }

    override fun forwardIdePort(
        protocol: HostTunnelConnector.Protocol,
        remoteAddress: InetAddress,
        remotePort: Int,
        localAddress: InetAddress
    ): ForwardedConnectionHandle {
        // Only remotePort is passed on; the bound host port is resolved later, inside
        // getForwardedConnection.
        return DockerPortBindingHandle(
            dockerEngine,
            containerId,
            remotePort
        )
    }

    /** The container port that the agent reached through this connector listens on. */
    var agentPort: Int? = null
        private set

    fun forwardAgentPort(remotePort: Int): AgentConnectionHandle {
        // Set before the handle is created, so agentPort reflects the most recent call even if
        // connecting later fails.
        agentPort = remotePort
        return DockerAgentPortBindingHandle(dockerEngine, coroutineScope, containerId, remotePort)
    }
}
