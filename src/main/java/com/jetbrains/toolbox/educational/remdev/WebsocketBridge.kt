package com.jetbrains.toolbox.educational.remdev

import java.io.OutputStream
import java.net.BindException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URI
import java.nio.ByteBuffer

import org.java_websocket.client.WebSocketClient
import org.java_websocket.exceptions.WebsocketNotConnectedException
import org.java_websocket.handshake.ServerHandshake
import org.tinylog.kotlin.Logger

/**
 * Bridge between a local TCP client and a remote websocket
 */
class WebsocketBridge {

    private var serverSocket: ServerSocket? = null
    private var currentTask: Thread? = null

    fun startBridge(relayServer: String, internalHost: String): Int {

        Logger.info("Starting the bridge")

        // Closes any previous listener first, so a second call replaces the running bridge instead
        // of leaving two open.
        terminate()

        // Tries ports 40022 to 40041 on loopback only, and throws if all twenty are taken.
        val (newSocket, localPort) = startSocket(40022)
        serverSocket = newSocket

        val task = Thread {
            // The loop ends once terminate() closes or clears this socket, also when a later
            // start replaces it. The blocked accept() then throws, which is logged before the check
            // runs again.
            while (serverSocket === newSocket) {
                if (newSocket.isClosed) {
                    break
                }
                try {
                    val clientSocket = newSocket.accept()
                    Logger.trace("Client connected")

                    // Each local client gets its own thread and its own websocket, so connections
                    // never share a relay session.
                    Thread {
                        Logger.trace("Starting new thread for proxying")
                        val inputStream = clientSocket.getInputStream()
                        val outputStream = clientSocket.getOutputStream()
                        var client = connectToWebsocket(relayServer, internalHost, outputStream)
                        Logger.trace("Websocket connected")
                        val buffer = ByteArray(1024)
                        var bytesRead = inputStream.read(buffer)

                        while (bytesRead != -1) {
                            try {
                                // Sends only the bytes just read. For example, a 300-byte read
                                // sends buffer[0 until 300].
                                client.send(ByteBuffer.wrap(buffer, 0, bytesRead))
                            } catch (e: WebsocketNotConnectedException) {
                                Logger.debug("Reconnecting...")
                                // Opens a fresh websocket after a drop and resends the same chunk
                                // once; if the relay refuses it too, the local client is closed.
                                client = connectToWebsocket(relayServer, internalHost, outputStream)
                                if (!client.isOpen) break
                                client.send(ByteBuffer.wrap(buffer, 0, bytesRead))
                            } catch (e: Throwable) {
                                Logger.warn(e, "Unexpected bridge error")
                            }
                            bytesRead = inputStream.read(buffer)
                        }

                        // Reached when the local client closes its side and read() returns -1, or
                        // when the relay refuses a reconnect; its websocket is closed with it.
                        client.close()
                        clientSocket.close()
                        Logger.trace("Client disconnected: ${clientSocket.remoteSocketAddress}")
                    }.start()
                } catch (e: Throwable) {
                    Logger.error(e, "Connection error")
                }
            }
        }
        task.start()
        currentTask = task

        Thread.sleep(2000)
        return localPort
    }

    fun terminate() {
        serverSocket?.close()
        currentTask?.interrupt()
        serverSocket = null
        currentTask = null
    }

    private fun startSocket(startingPort: Int, maxRange: Int = 20): Pair<ServerSocket, Int> {
        var socket: ServerSocket? = null
        var localPort = startingPort
        // With the defaults, the last port tried is startingPort + 19.
        while (socket == null && localPort - startingPort < maxRange) {
            try {
                socket = ServerSocket(localPort, 50, InetAddress.getLoopbackAddress())
            } catch(e: BindException) {
                Logger.warn("Port $localPort is not available, trying ${localPort + 1}...")
                localPort++
            }
        }

        if (socket == null) {
            throw RuntimeException("Unable to allocate a port")
        }

        return socket to localPort
    }

    private fun connectToWebsocket(relayServer: String, internalHost: String, outputStream: OutputStream): WebSocketClient {
        // internalHost is appended to relayServer as a path segment.
        val uri = "$relayServer/$internalHost"
        Logger.info("Connecting to $uri")
        val wsUri = URI(uri)
        // Forwards everything received from the websocket to the local client
        val client = object : WebSocketClient(wsUri) {
            override fun onOpen(handshakedata: ServerHandshake?) {
            }

            override fun onMessage(message: String?) {
            }

            // Only binary frames reach the local client. Text messages are ignored.
            override fun onMessage(bytes: ByteBuffer) {
                val data = ByteArray(bytes.remaining())
                bytes.get(data)
                outputStream.write(data)
                outputStream.flush()
            }

            override fun onClose(code: Int, reason: String?, remote: Boolean) {
            }

            override fun onError(ex: Exception?) {
            }
        }
        // Waits until the handshake completes or fails before returning the client, which is not
        // open if it failed.
        client.connectBlocking()
        return client
    }
}
