/*
 * Runs a Netty services server on a Unix domain socket with two handlers, then plays an IDE
 * against it. The discovery handler answers each IdeHello with a StationHello and passes the first
 * IdeStatus to the status deferred, which the test awaits. The logs handler serves only requests
 * whose IDE id header matches the hello's ideId. The test goes hello, then status, then REST
 * calls, and cancels the server's scope whatever the outcome.
 */
package com.intellij.station

import com.intellij.station.comms.common.ServicesServerHostApplication
import com.intellij.station.comms.common.StationHttpException
import com.intellij.station.comms.common.api.HttpContext
import com.intellij.station.comms.common.api.StationRestRequestHandler
import com.intellij.station.comms.common.api.StationServiceRequestHandler
import com.intellij.station.comms.common.api.StationWebsocketRequestHandler
import com.intellij.station.comms.common.api.TypedWebsocketClient
import com.intellij.station.comms.common.discovery.DiscoveryMessage
import com.intellij.station.comms.common.discovery.DiscoveryMetaInfo
import com.intellij.station.comms.common.discovery.IdeHello
import com.intellij.station.comms.common.discovery.IdeStatus
import com.intellij.station.comms.common.discovery.StationHello
import com.intellij.station.comms.common.netty.client.NettyStationServicesClient
import com.intellij.station.comms.common.netty.server.NettyServicesServerBase
import com.intellij.station.comms.common.services.IdeExitRequest
import com.intellij.station.comms.common.services.IdeExitService
import com.intellij.station.comms.common.services.RequestToolboxLogsMetaInfo
import com.intellij.station.comms.common.utils.StationConstants
import java.net.UnixDomainSocketAddress
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import stubs.ide.connectDiscovery

class DiscoveryExchangeTest {
    /**
     * Its ideId is the value the logs handler expects in the request header, and the one the
     * IDE-side REST client sends.
     */
    private val hello = IdeHello("1", "ide-1", "IU", "2025.1", 42, "/tmp/ide.sock", listOf("/exit"))
    /**
     * Completed by the handler's coroutine and awaited by the test, which is how the reported
     * status crosses from server to test; complete ignores later values, so only the first status
     * counts.
     */
    private val status = CompletableDeferred<IdeStatus>()

    private val discovery = object : StationWebsocketRequestHandler<DiscoveryMessage, DiscoveryMessage> {
        override val metaInfo = DiscoveryMetaInfo
        override fun connected(scope: CoroutineScope, client: TypedWebsocketClient<DiscoveryMessage, DiscoveryMessage>, context: HttpContext) {
            // The read loop runs in the scope the server passes in, so connected returns at once;
            // messages other than hello and status are dropped.
            scope.launch {
                for (message in client.incomingMessages) when (message) {
                    is IdeHello -> client.send(StationHello("1", "2.7.0", listOf("/discovery", "/remoteDev/getLogs")))
                    is IdeStatus -> status.complete(message)
                    else -> Unit
                }
            }
        }
    }

    private val logs = object : StationRestRequestHandler<RequestToolboxLogsMetaInfo.RequestLogs, RequestToolboxLogsMetaInfo.LogsResponse> {
        override val metaInfo = RequestToolboxLogsMetaInfo
        // A request with no IDE id header, or a different id, gets a 403 StationHttpException
        // instead of the log path.
        override suspend fun handle(request: RequestToolboxLogsMetaInfo.RequestLogs, context: HttpContext) =
            if (context.headers[StationConstants.ideIdHeader] == hello.ideId) RequestToolboxLogsMetaInfo.LogsResponse("/logs/toolbox.log")
            else throw StationHttpException(403, "Source IDE not found")
    }

    @Test
    fun `an IDE says hello over the discovery websocket, reports its status and calls a service`() = runBlocking {
        // A fresh temporary directory per run gives a socket path no other run uses.
        val socket = UnixDomainSocketAddress.of(Files.createTempDirectory("station").resolve("station.sock"))
        // Keys each handler by its endpoint; both the known-endpoint list and the per-endpoint
        // lookup read this map, so an endpoint not in it, such as the exit service's, has no
        // handler.
        val handlers = listOf<StationServiceRequestHandler<*, *>>(discovery, logs).associateBy { it.metaInfo.endpoint }
        // SupervisorJob keeps one failing child from cancelling the server's other coroutines;
        // Dispatchers.Default runs them off the runBlocking thread.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        NettyServicesServerBase(scope, object : ServicesServerHostApplication {
            override fun getKnownEndpoints() = handlers.keys.toList()
            override fun getServiceForEndpoint(endpoint: String) = handlers[endpoint]
            override fun getBindAddress() = socket
        })
        try {
            // A ten-second cap, so a missing reply fails the test instead of hanging it.
            withTimeout(10_000) {
                val client = connectDiscovery(socket)
                client.send(hello)
                // Suspends until the handler's reply arrives; the status is sent only after it.
                assertEquals(StationHello("1", "2.7.0", listOf("/discovery", "/remoteDev/getLogs")), client.incomingMessages.receive())
                val reported = IdeStatus(10_000, true, listOf(IdeStatus.Project("demo", "/home/demo")))
                client.send(reported)
                // Passes only once the handler has received the status and completed the deferred
                // with an equal value.
                assertEquals(reported, status.await())

                // Attaches the IDE id header to every request from this client, which is what the
                // logs handler checks.
                val fromIde = NettyStationServicesClient(socket, mapOf(StationConstants.ideIdHeader to hello.ideId))
                assertEquals(RequestToolboxLogsMetaInfo.LogsResponse("/logs/toolbox.log"), fromIde.request(RequestToolboxLogsMetaInfo, RequestToolboxLogsMetaInfo.RequestLogs))
                val unknown = assertFailsWith<StationHttpException> {
                    // The same request from a client with no header must be refused.
                    NettyStationServicesClient(socket).request(RequestToolboxLogsMetaInfo, RequestToolboxLogsMetaInfo.RequestLogs)
                }
                assertEquals(403, unknown.statusCode)
                val missing = assertFailsWith<StationHttpException> { fromIde.request(IdeExitService, IdeExitRequest(true, false, false)) }
                // The test expects 404 because the exit service's endpoint is not among the
                // handlers.
                assertEquals(404, missing.statusCode)
            }
        } finally {
            // Cancelling the scope stops the server's coroutines even when an assertion failed.
            scope.cancel()
        }
    }
}
