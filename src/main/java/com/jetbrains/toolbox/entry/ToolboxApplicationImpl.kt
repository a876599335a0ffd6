package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.ApplicationStartInfo
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.CommandLineResult
import com.jetbrains.toolbox.ToolboxApplication
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.enterprise.EnterpriseIntelliJAuthManager
import com.jetbrains.toolbox.installCommands.InstallCommandFactory
import com.jetbrains.toolbox.installCommands.InstallCommandHandlers
import com.jetbrains.toolbox.integration.OSIntegrationManagerImpl
import com.jetbrains.toolbox.logsDirectory
import com.jetbrains.toolbox.manager.EndUserAgreementManager
import com.jetbrains.toolbox.protocolhandler.JetBrainsProtocolHandler
import com.jetbrains.toolbox.settings.GraphicsApi
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.SettingsStorage
import com.jetbrains.toolbox.settings.updateInternalSettings
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import okio.Path
import org.koin.core.Koin
import org.koin.core.context.startKoin
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.koinApplication
import org.koin.dsl.module
import org.tinylog.kotlin.Logger

sealed interface ToolboxApplicationCreationResult {
  /** A one-shot mode (install, uninstall, integration) has done its work. */
  data object ShouldExit : ToolboxApplicationCreationResult

  class Success(val toolboxApplication: ToolboxApplication) : ToolboxApplicationCreationResult
}

/**
 * Starts the Koin container of the main instance, runs the OS integration's startup tasks and
 * hands on the application, or says that the process has done its work.
 */
fun createToolboxApplication(
  commandLine: CommandLine,
  bootstrapDependencies: ToolboxApplicationBootstrapDependencies,
  pluginApiClassLoader: ClassLoader,
): ToolboxApplicationCreationResult {
  // The renderer is chosen before the first window: the command line's, else the settings' choice.
  val graphicsApi = commandLine.graphicsApi
    ?: SettingsStorage(bootstrapDependencies.pathToSettings, bootstrapDependencies.fileSystem).readSettings().internal.graphicsApi
  if (graphicsApi != GraphicsApi.Default) System.setProperty("skiko.renderApi", graphicsApi.skikoName)

  val koinApplication = koinApplication(createEagerInstances = false) {
    logger(KoinLogger())
    modules(startModule(commandLine, bootstrapDependencies, pluginApiClassLoader), mainModule)
  }
  val koin = koinApplication.koin

  // The one-shot modes end here, before the container creates its eager services such as the tray.
  val osIntegrationManager = koin.get<OSIntegrationManagerImpl>()
  if (osIntegrationManager.performStartupTasks(koin.get<SettingsManager>())) {
    return ToolboxApplicationCreationResult.ShouldExit
  }
  startKoin(koinApplication)
  adjustEdtPriority()

  // A reopen request from the desktop, such as a click on the dock icon, shows the window.
  JBRSetup.setupOpenWindowEventListener {
    koin.get<CoroutineScope>().launch { koin.getOrNull<WindowManager>()?.showWindow() }
  }

  launchApplicationCollectors(koin)
  val app = ToolboxApplicationImpl(koin)
  // The first start shows the window too, unless it is asked to stay minimized.
  app.handleArguments(commandLine)
  return ToolboxApplicationCreationResult.Success(app)
}

/**
 * A container for the dialog that asks to stop a running agent: its definitions are created on
 * demand, nothing starts eagerly.
 */
fun createKoinWhenAgentRunning(
  commandLine: CommandLine,
  bootstrapDependencies: ToolboxApplicationBootstrapDependencies,
): Koin = koinApplication(createEagerInstances = false) {
  modules(startModule(commandLine, bootstrapDependencies, ToolboxEntry::class.java.classLoader), mainModule)
}.koin

/**
 * The agent's container: the app's modules with [agentModules], started as the process's global
 * container (the station's services look their dependencies up there); nothing starts eagerly.
 */
fun createAgentKoin(
  commandLine: CommandLine,
  bootstrapDependencies: ToolboxApplicationBootstrapDependencies,
  agentModules: List<Module>,
): Koin = startKoin {}.koin.also { koin ->
  koin.loadModules(listOf(startModule(commandLine, bootstrapDependencies, ToolboxEntry::class.java.classLoader), mainModule) + agentModules, createEagerInstances = false)
}

/**
 * What the start itself hands to the container.
 */
private fun startModule(
  commandLine: CommandLine,
  bootstrapDependencies: ToolboxApplicationBootstrapDependencies,
  pluginApiClassLoader: ClassLoader,
): Module = module {
  single { commandLine } bind ApplicationStartInfo::class
  single { bootstrapDependencies }
  single<ClassLoader>(named("plugin-api-classloader")) { pluginApiClassLoader }
  // Its coroutines' uncaught exceptions go to the crash reports' handler.
  single<CoroutineScope> { CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineName("Global Toolbox Context") + get<CoroutineExceptionHandler>()) }
  single<Clock> { Clock.System }
  single<Path>(named("log")) { logsDirectory.resolve("toolbox.latest.log") }
}

class ToolboxApplicationImpl(override val koin: Koin) : ToolboxApplication {
  override fun handleMessageFromSecondInstance(errorOutput: Boolean, arguments: Array<out String>): CommandLineResult {
    // A running agent gives way to the app only through the dialog of the second launch.
    if (Build.agent && !errorOutput) {
      return CommandLineResult(54, "", "The agent is running (pid ${ProcessHandle.current().pid()})")
    }
    val commandLine = CommandLine(arrayOf(*arguments))
    Logger.info("Command line from a second launch: $commandLine")
    return handleArguments(commandLine)
  }

  /**
   * Acts on a command line: its settings, an enterprise sign-in request, an install command, URLs
   * of the app's scheme, else shows the window unless asked to stay minimized.
   */
  internal fun handleArguments(commandLine: CommandLine): CommandLineResult {
    val scope = koin.get<CoroutineScope>()
    applySettingsFromCommandLine(commandLine)
    commandLine.enterpriseAuthRequest?.let { request ->
      scope.launch { koin.get<EnterpriseIntelliJAuthManager>().handleCommand(request) }
    }
    val installCommand = commandLine.installCommand
    val urls = commandLine.arguments.filter { it.startsWith("jetbrains://") }
    when {
      installCommand != null -> {
        val commands = koin.get<InstallCommandFactory>().create(installCommand)
          ?: return CommandLineResult(1, "", "Malformed install command")
        koin.get<InstallCommandHandlers>().handle(commands, signatureChecked = false)
      }
      urls.isNotEmpty() -> scope.launch {
        val handler = koin.get<JetBrainsProtocolHandler>()
        urls.forEach { handler.handle(it) }
      }
      !commandLine.isMinimize -> scope.launch { koin.getOrNull<WindowManager>()?.showWindow() }
    }
    return CommandLineResult(0, "", "")
  }

  /**
   * The options that set a setting: self-update's automatic install, statistics, the remote
   * development tab and the accepted agreement version.
   */
  private fun applySettingsFromCommandLine(commandLine: CommandLine) {
    val settingsManager = koin.get<SettingsManager>()
    commandLine.autoUpdate?.let { autoUpdate ->
      settingsManager.updateSettings { it.copy(update = it.update.copy(installAutomatically = autoUpdate)) }
    }
    if (commandLine.isStatisticsAllowed) {
      settingsManager.updateSettings { it.copy(statistics = it.statistics.copy(enabled = true)) }
    }
    if (commandLine.gateway) {
      settingsManager.updateInternalSettings { it.copy(gateway = true) }
    }
    commandLine.euaVersionAccepted?.let { version ->
      val agreement = koin.get<EndUserAgreementManager>()
      agreement.accepted = true
      agreement.lastAccepted = version.toString()
    }
  }
}
