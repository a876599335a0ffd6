package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.rpc.RemoteToolboxProcess
import com.jetbrains.toolbox.rpc.RemoteToolboxServer
import com.jetbrains.toolbox.rpc.TransportStatistics
import com.jetbrains.toolbox.rpc.rpcServerModule
import kotlin.system.exitProcess
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking

/**
 * The agent: this program without its window, serving the agent network API to one client over
 * its standard input and output, after the handshake.
 */
object ToolboxAgentEntry {
  @JvmStatic
  fun main(args: Array<String>) {
    Build.agent = true
    val koin = createKoinWhenAgentRunning(CommandLine(args), defaultBootstrapDependencies)
    koin.loadModules(listOf(rpcServerModule))
    val process = RemoteToolboxProcess("stdio", System.`in`, System.out, MutableStateFlow(TransportStatistics()))
    // The connection's job ends when the client leaves or stops answering; a failed handshake
    // gives no job.
    val served = runBlocking { koin.get<RemoteToolboxServer>().serve(process)?.also { it.join() } }
    exitProcess(if (served != null) 0 else 1)
  }
}
