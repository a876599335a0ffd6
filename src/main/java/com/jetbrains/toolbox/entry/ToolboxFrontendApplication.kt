package com.jetbrains.toolbox.entry

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.entry.frontend.frontendModule
import com.jetbrains.toolbox.frontend.SocketKrpcTransport
import com.jetbrains.toolbox.frontend.ToolboxRhizomeRemoteKernelRpc
import com.jetbrains.toolbox.frontend.subscribe
import com.jetbrains.toolbox.rhizome.initializeKernel
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.theme.ThemeManager
import com.jetbrains.toolbox.ui.frontend.FrontendWindowWorker
import fleet.kernel.rebase.follow
import fleet.kernel.transactor
import fleet.util.UID
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.rpc.withService
import okio.FileSystem
import org.koin.core.Koin
import org.koin.core.KoinApplication
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.koinApplication
import org.koin.dsl.module
import org.tinylog.kotlin.Logger

/** The main instance's settings as the frontend sees them: read-only. */
class FrontendSettingsManager(override val settings: StateFlow<SelfSettings>) : SettingsManager {
  override var proxyPassword: String = ""
  override var apiKeyHeaderValue: String = ""

  override fun updateSettings(transform: (SelfSettings) -> SelfSettings) {
    Logger.warn("Settings are changed in the main instance, not in the frontend")
  }
}

/** The main instance's theme as the frontend sees it. */
class FrontendThemeManager(private val darkTheme: StateFlow<Boolean>) : ThemeManager {
  override val isSystemThemeSupported: Boolean get() = false

  override fun isDarkTheme(): StateFlow<Boolean> = darkTheme
}

/**
 * The frontend's container: the frontend module, the entry's [modules], and a follower kernel that
 * takes the main instance's DB through [client] (only the main instance stores the DB).
 */
fun createToolboxApplication(commandLine: CommandLine, client: FrontendRpcClient, modules: List<Module>): KoinApplication {
  val kernelModule = module {
    single<CoroutineScope> { get(named("raw")) }
    single<CoroutineContext>(named("rhizome")) {
      val remoteKernel = client.withService<ToolboxRhizomeRemoteKernelRpc>()
      initializeKernel(get(named("raw")), true, getAll<EntityType<*>>(), FileSystem.SYSTEM_TEMPORARY_DIRECTORY, FileSystem.SYSTEM) { block ->
        launch { coroutineContext.transactor.follow(remoteKernel.subscribe(this, UID.random()), remoteKernel::transact) }
        block()
      }
    }
  }
  return koinApplication {
    modules(modules + frontendModule + kernelModule)
  }.also { it.createEagerInstances() }
}

/** Runs the frontend's dialogs until the process ends. */
suspend fun monitorWindowWorker(windowWorker: FrontendWindowWorker) {
  try {
    windowWorker.workerLoop()
  }
  catch (t: Throwable) {
    Logger.error(t, "The frontend's window worker failed")
    throw t
  }
}

/** Ends the frontend once its connection to the main instance is gone. */
suspend fun monitorTransport(transport: SocketKrpcTransport, koin: Koin) {
  transport.isAlive.first { !it }
  koin.get<ExitTrigger>().exit("The main instance closed the frontend connection")
}

/** Waits for the frontend's start; once it has started, the process runs until [monitorTransport] ends it. */
suspend fun waitForJob(job: Job) {
  job.join()
  if (!job.isCancelled) awaitCancellation()
}
