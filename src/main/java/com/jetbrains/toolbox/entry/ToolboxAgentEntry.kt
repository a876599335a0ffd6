package com.jetbrains.toolbox.entry

import com.intellij.station.comms.common.netty.server.NettyServicesServerBase
import com.jetbrains.toolbox.AppFlavor
import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.CommonApplicationSetup
import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.agent.AgentConstants
import com.jetbrains.toolbox.agent.ConnectionDetails
import com.jetbrains.toolbox.agent.ListenOn
import com.jetbrains.toolbox.common.extensions.toHex
import com.jetbrains.toolbox.logsDirectory
import com.jetbrains.toolbox.rpc.RemoteToolboxProcess
import com.jetbrains.toolbox.rpc.RemoteToolboxServer
import com.jetbrains.toolbox.rpc.TransportStatistics
import com.jetbrains.toolbox.rpc.rpcServerModule
import com.jetbrains.toolbox.rpc.server.AgentLogWriter
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.random.Random
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.tinylog.configuration.Configuration
import org.tinylog.kotlin.Logger

/**
 * The agent: this program without its window. It listens on a loopback port, tells the deploy its
 * connection details as a `~RESULT: <json>` line on its standard output, and serves the agent
 * network API to each client that first sends the token of those details. It ends when its
 * standard input closes, that is when the ssh session that started it ends.
 */
object ToolboxAgentEntry {
  @JvmStatic
  fun main(args: Array<String>) {
    Build.agent = true
    CommonApplicationSetup.setupSystemProperties()
    val commandLine = CommandLine(args)
    // The agent's log goes to its own machine's log folder, never to the output the deploy reads,
    // and to its clients.
    Configuration.set("writer3", AgentLogWriter::class.java.name)
    Configuration.set("writer3.level", "info")
    AppBootstrapLogger(commandLine, logsDirectory).startLoggingWithTinyLog(AppFlavor.MainInstance)
    val koin = createAgentKoin(commandLine, defaultBootstrapDependencies, listOf(rpcServerModule))
    val scope = koin.get<CoroutineScope>()
    val server = koin.get<RemoteToolboxServer>()
    // The station server, where the IDEs that the agent starts report their status (their join links).
    // It starts before the deploy hears of the agent: an agent that can't start it ends, not hangs.
    try {
      koin.get<NettyServicesServerBase>()
    }
    catch (e: Exception) {
      Logger.error(e, "The agent could not start its station server")
      exitProcess(1)
    }
    val listener = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    val token = Random.nextBytes(16).toHex()
    val details = ConnectionDetails(ListenOn.Tcp(listener.inetAddress.hostAddress, listener.localPort), token)
    println("~RESULT: ${Json.encodeToString(details)}")
    System.out.flush()
    Logger.info("Agent listens on ${details.listenOn.presentableAddress}")

    // The feed and the installed tools are read once at the start, as the app does when it starts.
    scope.launch { koin.get<ApplicationsRefresher>().scheduleApplicationsListRefresh(ModelUpdateReason.SCHEDULED_UPDATE) }
    scope.launch(Dispatchers.IO) {
      while (System.`in`.read() >= 0) Unit
      koin.get<ExitTrigger>().exit("The agent's session ended")
    }
    runBlocking(Dispatchers.IO) {
      while (true) {
        val socket = listener.accept()
        launch { serve(server, socket, token) }
      }
    }
  }

  private suspend fun serve(server: RemoteToolboxServer, socket: Socket, token: String) {
    try {
      val input = socket.getInputStream()
      if (String(input.readNBytes(token.length)) != token) {
        Logger.warn("Refused a connection from ${socket.remoteSocketAddress}: wrong token")
        socket.getOutputStream().write("${AgentConstants.NO_AUTH_MSG}\n".toByteArray())
        return
      }
      val process = RemoteToolboxProcess(socket.remoteSocketAddress.toString(), input, socket.getOutputStream(), MutableStateFlow(TransportStatistics()))
      server.serve(process)?.join()
    }
    finally {
      socket.close()
    }
  }
}
