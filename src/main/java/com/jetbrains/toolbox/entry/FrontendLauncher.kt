/*
 * Two loops run side by side on the container's scope from construction on: one accepts frontend
 * connections on a Unix domain socket and gives each its own RPC server, the other watches the DB
 * and the internal setting and starts or ends a second JVM. A connected frontend gets the settings
 * and theme as flows, and the DB through the remote kernel service.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.rhizomedb.dbJson
import com.jetbrains.toolbox.frontend.FrontendConstants
import com.jetbrains.toolbox.frontend.FrontendDialogEntity
import com.jetbrains.toolbox.frontend.FrontendSettingsEntity
import com.jetbrains.toolbox.frontend.SocketKrpcTransport
import com.jetbrains.toolbox.frontend.ToolboxFrontendCommonRpcs
import com.jetbrains.toolbox.frontend.ToolboxRhizomeRemoteKernelRpc
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.theme.ThemeManager
import fleet.kernel.rete.asValuesFlow
import fleet.kernel.rete.query
import fleet.kernel.transactor
import java.io.File
import java.lang.management.ManagementFactory
import java.net.StandardProtocolFamily
import java.nio.channels.ServerSocketChannel
import java.nio.file.Files
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.rpc.krpc.rpcServerConfig
import kotlinx.rpc.krpc.serialization.json.json
import kotlinx.rpc.krpc.server.KrpcServer
import org.koin.core.Koin
import org.koin.core.qualifier.named
import org.tinylog.kotlin.Logger

/**
 * Serves the frontend socket ([FrontendConstants]): each frontend that connects gets the settings, the
 * theme and the DB of this instance. While the frontend process is allowed (and internal mode is on) and a
 * dialog waits in the DB, a frontend process is started to draw it; otherwise the embedded worker does.
 */
class FrontendLauncher(private val koin: Koin) {
  /**
   * The shared scope: cancelling it stops both loops and any running frontend process.
   */
  private val scope = koin.get<CoroutineScope>()
  private val rhizomeContext = koin.get<CoroutineContext>(named("rhizome"))

  /**
   * Accepting blocks a thread, hence the IO dispatcher; the dialog query reads the DB, so it runs
   * in the rhizome context.
   */
  init {
    scope.launch(Dispatchers.IO) { serve() }
    scope.launch(rhizomeContext) { launchFrontendWhenNeeded() }
  }

  private suspend fun serve() {
    val path = FrontendConstants.socketPath
    // Binding a Unix socket fails while its file exists, so a file left behind at that path is
    // removed first.
    Files.deleteIfExists(path)
    val server = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(FrontendConstants.socketAddress)
    path.toFile().deleteOnExit()
    Logger.info("Frontend socket bound at $path")
    server.use {
      while (true) {
        // runInterruptible lets cancellation of the scope interrupt the blocking accept, which
        // ends the loop; use then closes the server channel.
        val channel = runInterruptible { server.accept() }
        val transport = SocketKrpcTransport(scope, channel, "Frontend")
        // Each connection gets its own transport and server, with its own instances of both
        // services.
        val rpcServer = object : KrpcServer(rpcServerConfig { serialization { json(dbJson) } }, transport) {}
        rpcServer.registerService(ToolboxFrontendCommonRpcs::class) { FrontendCommonRpcs(koin.get(), koin.get()) }
        rpcServer.registerService(ToolboxRhizomeRemoteKernelRpc::class) { RhizomeRemoteKernelRpc(rhizomeContext) }
        transport.start()
      }
    }
  }

  private suspend fun launchFrontendWhenNeeded() {
    val internalEnabled = koin.get<SettingsManager>().settings.map { it.internal.enabled }
    // True only when the settings entity allows a frontend process and at least one dialog entity
    // exists. After combining with the internal flag, distinctUntilChanged keeps repeated values
    // from restarting anything. collectLatest cancels the running block when the value turns
    // false, which interrupts the wait and destroys the process.
    query { FrontendSettingsEntity.allowFrontendProcess && FrontendDialogEntity.all().isNotEmpty() }
      .asValuesFlow()
      .combine(internalEnabled) { dialogExists, internal -> dialogExists && internal }
      .distinctUntilChanged()
      .collectLatest { useFrontendProcess ->
        if (useFrontendProcess) withContext(Dispatchers.IO) { runFrontendProcess() }
      }
  }

  /** Starts the frontend entry with this process's runtime, class path and JVM options, and waits for it. */
  private suspend fun runFrontendProcess() {
    val java = File(System.getProperty("java.home"), "bin/java").path
    // E.g. [<java.home>/bin/java, <this JVM's options>, -cp, <this class path>,
    // ToolboxFrontendEntry's class name]: the child gets the same options and classes.
    val command = listOf(java) + ManagementFactory.getRuntimeMXBean().inputArguments +
                  listOf("-cp", System.getProperty("java.class.path"), ToolboxFrontendEntry::class.java.name)
    Logger.info("Starting the frontend process")
    val process = ProcessBuilder(command).inheritIO().start()
    try {
      val code = runInterruptible { process.waitFor() }
      Logger.info("The frontend process ended with $code")
    }
    finally {
      // Runs on a normal end and on cancellation, so cancelling the wait also asks the child to
      // end.
      process.destroy()
    }
  }
}

/**
 * Both flows are passed through from the main instance's managers unchanged.
 */
private class FrontendCommonRpcs(private val settingsManager: SettingsManager, private val themeManager: ThemeManager) :
  ToolboxFrontendCommonRpcs {
  override fun getSettingsFlow(): Flow<SelfSettings> = settingsManager.settings

  override fun getDarkThemeFlow(): Flow<Boolean> = themeManager.isDarkTheme()
}
