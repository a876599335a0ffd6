/*
 * Runs a java_websocket server on loopback that echoes binary frames and records each connection's
 * resource path. Against it, the tests check WebsocketBridge, whose startBridge returns a local
 * port whose TCP clients are carried over a websocket to the relay. The cases are a restarted
 * bridge using only its latest relay, a local close reaching the relay, and a refused relay
 * closing the local client.
 */
package com.jetbrains.toolbox.educational.remdev

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer

/**
 * The bridge between a local TCP client and the relay's websocket, against an echoing relay served
 * on loopback.
 */
class WebsocketBridgeTest {
    /**
     * Counted down in onStart; construction waits on it for up to 10 s, so the port is bound
     * before relayUrl reads it.
     */
    private val started = CountDownLatch(1)
    private val closed = CountDownLatch(1)
    /**
     * Synchronized because onOpen runs on the server's threads while the test reads the list.
     */
    private val paths = Collections.synchronizedList(mutableListOf<String>())
    private val relay = object : WebSocketServer(InetSocketAddress(InetAddress.getLoopbackAddress(), 0)) {
        override fun onOpen(conn: WebSocket, handshake: ClientHandshake) { paths += handshake.resourceDescriptor }
        override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) = closed.countDown()
        override fun onMessage(conn: WebSocket, message: String) {}
        // The echo is what the one-byte round trip in connect depends on.
        override fun onMessage(conn: WebSocket, message: ByteBuffer) = conn.send(message)
        override fun onError(conn: WebSocket?, ex: Exception) {}
        override fun onStart() = started.countDown()
    }.apply { start(); started.await(10, TimeUnit.SECONDS) }
    private val relayUrl = "ws://localhost:${relay.port}"
    private val bridge = WebsocketBridge()

    @AfterTest
    fun stop() {
        bridge.terminate()
        // The library's stop can race its own selector thread closing while connections are open.
        runCatching { relay.stop() }
    }

    /** Connects a local client, which gets back what it sends once the relay's websocket is open. */
    private fun connect(port: Int) = Socket(InetAddress.getLoopbackAddress(), port).apply {
        // A 10 s read timeout turns a missing echo into a failure instead of a hang.
        soTimeout = 10_000
        getOutputStream().write(42)
        assertEquals(42, getInputStream().read())
    }

    @Test
    fun `a second start serves its own relay alone`() {
        bridge.startBridge("$relayUrl/first", "host")
        val port = bridge.startBridge("$relayUrl/second", "host")
        repeat(10) { connect(port).close() }
        // Each path is the relay URL's path followed by the host. Ten paths all on /second show
        // that no connection went to the first relay.
        assertEquals(List(10) { "/second/host" }, paths.toList())
    }

    @Test
    fun `a local client that closes closes its relay websocket`() {
        connect(bridge.startBridge(relayUrl, "host")).close()
        assertTrue(closed.await(10, TimeUnit.SECONDS), "the relay's connection is closed")
    }

    @Test
    fun `a refused relay handshake closes the local client`() {
        // Nothing listens on the freed port, so the handshake is refused. A read of -1 is end of
        // stream, meaning the bridge closed the local socket.
        val port = bridge.startBridge("ws://localhost:${ServerSocket(0).use { it.localPort }}", "host")
        Socket(InetAddress.getLoopbackAddress(), port).use { socket ->
            socket.soTimeout = 10_000
            socket.getOutputStream().write(42)
            assertEquals(-1, socket.getInputStream().read())
        }
    }
}
