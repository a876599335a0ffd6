// Stand-in for a running IDE (the IDE itself is not rebuilt): it connects to the app's station
// socket, says hello and reports its status, serves the endpoints that the app calls on it (exit,
// focus, links, recent projects, updates) on a socket of its own, and asks the app for its log files.
// Started as a remote IDE's backend (-Dstubs.ide.backend), it listens on a loopback port, answers each
// connection with a line, and reports a remote-dev status whose join link names that port.
//
// Run: java -cp <the app's class path> stubs.ide.StandInIdeKt [product code] [version] [installation directory] [project path...]
// with the app running; the installation directory lets the app match the IDE to an installed tool.
package stubs.ide

import com.intellij.station.comms.common.ServicesServerHostApplication
import com.intellij.station.comms.common.api.HttpContext
import com.intellij.station.comms.common.api.ServiceMetaInfo
import com.intellij.station.comms.common.api.StationRestRequestHandler
import com.intellij.station.comms.common.api.StationServiceRequestHandler
import com.intellij.station.comms.common.api.TypedWebsocketClient
import com.intellij.station.comms.common.discovery.DiscoveryMessage
import com.intellij.station.comms.common.discovery.DiscoveryMetaInfo
import com.intellij.station.comms.common.discovery.IdeHello
import com.intellij.station.comms.common.discovery.IdeStatus
import com.intellij.station.comms.common.discovery.IntelliJRemoteDevStatus
import com.intellij.station.comms.common.discovery.IntellijToolInformation
import com.intellij.station.comms.common.discovery.StationHello
import com.intellij.station.comms.common.netty.client.NettyStationServicesClient
import com.intellij.station.comms.common.netty.server.NettyServicesServerBase
import com.intellij.station.comms.common.netty.util.awaitSuspend
import com.intellij.station.comms.common.netty.websocket.WebSocketClientImpl
import com.intellij.station.comms.common.recents.RecentProjectsMetaInfo
import com.intellij.station.comms.common.recents.RecentProjectsRequest
import com.intellij.station.comms.common.recents.RecentProjectsResponse
import com.intellij.station.comms.common.services.IdeExitRequest
import com.intellij.station.comms.common.services.IdeExitResponse
import com.intellij.station.comms.common.services.IdeExitService
import com.intellij.station.comms.common.services.IdeProtocolHandlerRequest
import com.intellij.station.comms.common.services.IdeProtocolHandlerResponse
import com.intellij.station.comms.common.services.IdeProtocolHandlerService
import com.intellij.station.comms.common.services.RequestFocusMetaInfo
import com.intellij.station.comms.common.services.RequestToolboxLogsMetaInfo
import com.intellij.station.comms.common.updates.IdeUpdatesMetaInfo
import com.intellij.station.comms.common.updates.IdeUpdatesRequest
import com.intellij.station.comms.common.updates.IdeUpdatesResponse
import com.intellij.station.comms.common.utils.StationConstants
import io.netty.bootstrap.Bootstrap
import io.netty.channel.Channel
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInboundHandlerAdapter
import io.netty.channel.ChannelInitializer
import io.netty.channel.MultiThreadIoEventLoopGroup
import io.netty.channel.nio.NioIoHandler
import io.netty.channel.socket.nio.NioDomainSocketChannel
import io.netty.handler.codec.http.DefaultHttpHeaders
import io.netty.handler.codec.http.HttpClientCodec
import io.netty.handler.codec.http.HttpObjectAggregator
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory
import io.netty.handler.codec.http.websocketx.WebSocketClientProtocolHandler
import io.netty.handler.codec.http.websocketx.WebSocketVersion
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URI
import java.net.UnixDomainSocketAddress
import java.nio.file.Path
import java.util.UUID
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

private fun <Request, Response> rest(metaInfo: ServiceMetaInfo<Request, Response>, handle: (Request) -> Response) =
    object : StationRestRequestHandler<Request, Response> {
        override val metaInfo = metaInfo
        override suspend fun handle(request: Request, context: HttpContext): Response = handle(request)
    }

/**
 * Opens the `/discovery` websocket of the station server at [address].
 */
suspend fun connectDiscovery(address: UnixDomainSocketAddress): TypedWebsocketClient<DiscoveryMessage, DiscoveryMessage> {
    val connected = CompletableDeferred<WebSocketClientImpl<DiscoveryMessage, DiscoveryMessage>>()
    Bootstrap().group(group).channel(NioDomainSocketChannel::class.java)
        .handler(object : ChannelInitializer<Channel>() {
            override fun initChannel(channel: Channel) {
                val handshaker = WebSocketClientHandshakerFactory.newHandshaker(
                    URI.create("ws://localhost" + DiscoveryMetaInfo.endpoint), WebSocketVersion.V13, null, false, DefaultHttpHeaders()
                )
                channel.pipeline().addLast(HttpClientCodec(), HttpObjectAggregator(65536), WebSocketClientProtocolHandler(handshaker))
                channel.pipeline().addLast(object : ChannelInboundHandlerAdapter() {
                    override fun userEventTriggered(context: ChannelHandlerContext, event: Any) {
                        if (event == WebSocketClientProtocolHandler.ClientHandshakeStateEvent.HANDSHAKE_COMPLETE) {
                            val client = WebSocketClientImpl("discovery", context.channel(), DiscoveryMetaInfo.codec)
                            context.pipeline().addLast(client)
                            connected.complete(client)
                        }
                        super.userEventTriggered(context, event)
                    }
                })
            }
        })
        .connect(address).awaitSuspend()
    return connected.await()
}

private val group by lazy { MultiThreadIoEventLoopGroup(1, NioIoHandler.newFactory()) }

fun main(args: Array<String>): Unit = runBlocking {
    val productCode = args.getOrNull(0) ?: "IU"
    val version = args.getOrNull(1) ?: "2025.1"
    val installationDirectory = args.getOrNull(2)
    val projects = args.drop(3)
    val ideId = UUID.randomUUID().toString()
    val pid = ProcessHandle.current().pid()
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val ownAddress = UnixDomainSocketAddress.of(Path.of(System.getProperty("java.io.tmpdir"), "jb.station.ide.$pid.sock"))

    val handlers: Map<String, StationServiceRequestHandler<*, *>> = listOf(
        rest(IdeExitService) { request: IdeExitRequest ->
            println("Exit requested: $request")
            // Whatever the request holds, the process exits 500 ms later and the answer always
            // claims an immediate exit, with no prompt and no chance to save anything.
            scope.launch { delay(500); exitProcess(0) }
            IdeExitResponse(immediate = true)
        },
        rest(RequestFocusMetaInfo) { request: RequestFocusMetaInfo.FocusRequest ->
            println("Focus requested: $request")
            RequestFocusMetaInfo.FocusResponse(success = true)
        },
        rest(IdeProtocolHandlerService) { request: IdeProtocolHandlerRequest ->
            // The link as if the OS had handed it over: it opens when it names one of the open projects.
            val uri = URI(Json.encodeToJsonElement(IdeProtocolHandlerRequest.serializer(), request).jsonObject.getValue("uri").jsonPrimitive.content)
            val name = uri.rawQuery.orEmpty().split('&').firstOrNull { it.startsWith("project=") }?.substringAfter('=')
            val project = projects.firstOrNull { Path.of(it).fileName.toString() == name }
            println("Link to open: $uri (${project ?: "no open project"})")
            if (project != null) IdeProtocolHandlerResponse(0, "opened in $project") else IdeProtocolHandlerResponse(1, "no open project named $name")
        },
        rest(RecentProjectsMetaInfo) { request: RecentProjectsRequest ->
            println("Recent projects request: $request")
            // Opening a project is answered as succeeded by echoing its id, yet nothing is opened,
            // and the recent list is only the project paths given on the command line, with nulls
            // for all other details.
            when (request) {
                is RecentProjectsRequest.OpenProject -> RecentProjectsResponse.OpenProjectSucceeded(request.id)
                else -> RecentProjectsResponse.RecentProjects(projects.map {
                    RecentProjectsResponse.RecentProject(it, Path.of(it).fileName.toString(), it, null, null, null, version, null, null, null, null)
                })
            }
        },
        rest(IdeUpdatesMetaInfo) { request: IdeUpdatesRequest ->
            println("Updates request: $request")
            // Always answers that no update exists, whatever the request asks.
            IdeUpdatesResponse.NoUpdates
        },
    ).associateBy { it.metaInfo.endpoint }

    NettyServicesServerBase(scope, object : ServicesServerHostApplication {
        override fun getKnownEndpoints(): List<String> = handlers.keys.toList()
        override fun getServiceForEndpoint(endpoint: String): StationServiceRequestHandler<*, *>? = handlers[endpoint]
        override fun getBindAddress(): UnixDomainSocketAddress = ownAddress
    })

    val backend = System.getProperty("stubs.ide.backend")?.let { ServerSocket(0, 50, InetAddress.getLoopbackAddress()) }
    val remoteDevStatus = backend?.let {
        thread(isDaemon = true) {
            // Each connection is sent one line and then closed, with no protocol beyond that, so a
            // client that expects a real backend gets nothing more.
            while (true) it.accept().use { client ->
                println("Backend connection from ${client.remoteSocketAddress}")
                client.getOutputStream().write("$productCode backend $ideId\n".toByteArray())
            }
        }
        IntelliJRemoteDevStatus("tcp://127.0.0.1:${it.localPort}#jt=$ideId&p=$productCode&fp=$ideId&cb=$version&jb=$version", false, 0, false)
    }
    println("Remote-dev status: $remoteDevStatus")

    val discovery = connectDiscovery(StationConstants.stationAddress)

    discovery.send(
        IdeHello(
            helloVersion = "1", ideId = ideId, productCode = productCode, version = version, pid = pid,
            stationSocketAddress = ownAddress.path.toString(), knownEndpoints = handlers.keys.toList(),
            intelliJToolInformation = IntellijToolInformation(installationDirectory, builtInServerPort = 0, toolboxNotificationToken = ideId),
        )
    )
    // Each status announces more time than the next one takes: the app holds a late status for a hung IDE.
    scope.launch {
        while (true) {
            discovery.send(IdeStatus(15_000, true, projects.map { IdeStatus.Project(Path.of(it).fileName.toString(), it) }, remoteDevStatus))
            delay(10_000)
        }
    }
    for (message in discovery.incomingMessages) {
        println("From the app: $message")
        if (message is StationHello) {
            val logs = NettyStationServicesClient(StationConstants.stationAddress, mapOf(StationConstants.ideIdHeader to ideId))
                .request(RequestToolboxLogsMetaInfo, RequestToolboxLogsMetaInfo.RequestLogs)
            println("The app's log files: $logs")
        }
    }
    println("The app closed the connection")
    exitProcess(0)
}
