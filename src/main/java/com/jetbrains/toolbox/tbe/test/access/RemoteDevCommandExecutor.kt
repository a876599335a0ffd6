/*
 * Drives SSH remote-development environments: it finds an SSH-provider environment by host and
 * port, adds new ones through the provider's new-environment page, pushes account credentials to
 * both the local account manager and the remote agent, installs a remote backend tool with its
 * local frontend counterpart, launches the tool and archives its logs. Most suspend methods start
 * with findEnvironment and then wait for the environment's raw interfaces before talking to the
 * agent. Dependencies are injected lazily through Koin. The settings and log helpers each get a
 * short-lived IO scope that is cancelled in a finally block.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.EnvironmentViewManagerFactory
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolManipulationService
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolDescriptionDto
import com.jetbrains.toolbox.common.coroutines.flow.firstNotNull
import com.jetbrains.toolbox.common.extensions.nullIfBlank
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.DevEnvironmentProvider
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.RawInterfaces
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.gateway.ToolCounterpartManager
import com.jetbrains.toolbox.gateway.remote.JBAuthenticationService
import com.jetbrains.toolbox.gateway.ssh.SshNewEnvPage
import com.jetbrains.toolbox.gateway.ssh.model.Endpoint
import com.jetbrains.toolbox.gateway.utils.DtoMappers
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tbe.test.access.api.AccountData
import com.jetbrains.toolbox.tbe.test.access.api.Connection
import com.jetbrains.toolbox.tbe.test.access.api.IdeId
import com.jetbrains.toolbox.tbe.test.access.api.TbeAccessCommandResult
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.ToolSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.rpc.withService
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.tinylog.kotlin.Logger
import kotlin.time.Duration.Companion.seconds

class RemoteDevCommandExecutor : KoinComponent {
  private val environmentViewManagerFactory by inject<EnvironmentViewManagerFactory>()
  private val devEnvironmentManager by inject<DevEnvironmentManager>()
  private val toolManager by inject<ToolManager>()
  private val toolCounterpartManager by inject<ToolCounterpartManager>()
  private val accountManager by inject<AccountManager>()
  private val intellijDirsPathResolver by inject<IntellijDirectoriesPathResolver>()

  suspend fun findEnvironment(connection: Connection): DevEnvironment {
    // Only the provider whose id is "ssh" is searched, and `first` throws NoSuchElementException
    // when no such provider is registered.
    val pr: DevEnvironmentProvider = devEnvironmentManager.providers.value.first { it.id == DevEnvironmentProviderId("ssh") }
    // The literal "host:port" text, not followed by a further digit, may match anywhere inside an environment id.
    val regex = Regex(Regex.escape(connection.hostAddress + ":" + connection.port) + "(?!\\d)")
    // Suspends until some emission of the environment list has a match, then takes the first
    // matching environment from that list; with no match it keeps waiting, since there is no
    // timeout.
    return pr.environments
      .filter { environments -> environments.any { regex.containsMatchIn(it.id.environmentId) } }
      .first()
      .first { regex.containsMatchIn(it.id.environmentId) }
  }

  suspend fun authorizeOnAgent(connection: Connection, account: AccountData): TbeAccessCommandResult.Ok {
    val environment = findEnvironment(connection)
    val rawInterfaces = environment.rawInterfaces.firstNotNull()
    val rpcClient = rawInterfaces.rawRpcClient
    // The login is passed for three of the four arguments.
    val acc = AccountProvider.provideAccount(account.jbaLogin, account.password, account.jbaLogin, account.jbaLogin)

    // The credentials are stored locally first, then sent to the agent's JBAuthenticationService
    // over the environment's raw RPC client.
    accountManager.jba.handleCredentials(acc.account, acc.authorization)
    rpcClient.withService<JBAuthenticationService>().handleCredentials(acc)
    return TbeAccessCommandResult.Ok
  }

  fun createEnvironment(connection: Connection): TbeAccessCommandResult.Ok {
    val pr: DevEnvironmentProvider = devEnvironmentManager.providers.value.first { it.id == DevEnvironmentProviderId("ssh") }
    // The cast throws ClassCastException if the SSH provider returns a different page type.
    val uiPage = pr.newEnvironmentPage() as SshNewEnvPage
    val singleInputValue = "${connection.userName}@${connection.hostAddress}:${connection.port}"
    // The private key path is passed as the only entry of a mutable list.
    val endpoint = Endpoint(connection.hostAddress, connection.port, connection.userName, null, true, mutableListOf(connection.pathToPrivateKey), null)
    Logger.info("Adding new environment: $singleInputValue, $endpoint")
    uiPage.addNewEnvironment(singleInputValue, endpoint)
    Logger.info("New environment added")
    return TbeAccessCommandResult.Ok
  }

  suspend fun installRemoteTool(connection: Connection, ideId: IdeId, qualityName: String = "Nightly"): TbeAccessCommandResult.RemoteDevToolsInfo {
    val environment = findEnvironment(connection)
    val rawInterfaces = environment.rawInterfaces.firstNotNull()
    val toolService = checkNotNull(rawInterfaces.remoteToolService) { "The agent serves no tool service" }
    // Waits at most 30 seconds for a version list that has an entry of the requested quality. Null
    // lists and lists without that quality are skipped. On timeout it throws
    // NoSuchElementException.
    val version = withTimeoutOrNull(timeout = 30.seconds) {
      toolService.getAvailableVersions(ideId.value)
        .mapNotNull { versions -> versions?.versions?.firstOrNull { it.qualityName == qualityName } }
        .first()
    } ?: throw NoSuchElementException("no tool $ideId with quality '$qualityName' found")
    // The latest build's id is installed and then used to recognise the finished installation.
    val buildNumber = version.latestBuild.id
    Logger.info("Installing tool: $ideId, $buildNumber")
    toolService.install(ideId.value, version.versionName, buildNumber.toString(), false)
    Logger.info("Await tool installation")
    // Suspends with no timeout until the installed-tools list shows an installed entry with this
    // build number. The match checks the build number only, not the tool type.
    val installedTools = toolService.getOrderedInstalledTools().first { tools ->
      tools.any { (_, tool) -> tool.state.isInstalled && tool.buildNumber == buildNumber }
    }
    // Built only for the log line below.
    val remoteInfo = installedTools.map { mapOf("tool" to it.second.toolId, "build" to it.second.buildNumber) }
    Logger.info("Await finished. Installed tools: $remoteInfo")
    Logger.info("Install frontend $buildNumber for tool $ideId")
    // The local frontend counterpart is keyed by the same build number as the backend.
    val counterpart = ToolCounterpart.IntelliJToolCounterpart.create(buildNumber)
    val installedFrontend = toolCounterpartManager.install(counterpart)
    // Both `!!` throw NullPointerException if the install returns null or the tool manager has no
    // state for the new channel. The line then waits for the first Idle state of that channel.
    val frontend = toolManager.state[installedFrontend!!.second]!!.filterIsInstance<ChannelState.Idle>().first()
    Logger.info("Frontend installed: $frontend")
    // Takes the entry of this tool type with the just-installed build number.
    val backend = installedTools.first { it.second.toolId == ApplicationType(ideId.value) && it.second.buildNumber == buildNumber }
    // Any coroutines started in this scope are cancelled once the settings are returned or the
    // read fails, so they do not outlive this call.
    val scope = CoroutineScope(Dispatchers.IO + Job())
    // runBlocking holds the calling thread until backendSettingsFor returns; the finally block
    // cancels the scope whether the read succeeds or throws.
    val backendSettings = try {
      runBlocking {
        backendSettingsFor(rawInterfaces, scope, backend)
      }
    } finally {
      scope.cancel()
    }
    Logger.info("Backend settings: $backendSettings")
    // The backend's installation path comes from the remote settings, not from the tool
    // description.
    val backendInstallationPath = backendSettings.installLocation.fullPath.toString()

    val frontendDefaultConfigDir = intellijDirsPathResolver
      .resolveConfigurationDirectoryPath(ToolInstance(frontend.channel, frontend.tool))
      .toString().nullIfBlank
    val backendDefaultConfigDir = backendSettings.intelliJOptions?.defaultSettingsLocation?.toString()
    // Both config directories must be known; a null one throws IllegalArgumentException before any
    // result is built.
    requireNotNull(backendDefaultConfigDir)
    requireNotNull(frontendDefaultConfigDir)

    // The frontend's channel id comes from the local counterpart install, and the backend's from
    // the remote channel id in the installed-tools entry.
    return TbeAccessCommandResult.RemoteDevToolsInfo(
      frontend = TbeAccessCommandResult.ToolInfo(
        id = ideId,
        version = frontend.tool.buildNumber.toString(),
        installationPath = frontend.channel.installationDirectory.toString(),
        channelId = installedFrontend.second.value,
        defaultConfigDir = frontendDefaultConfigDir,
      ),
      backend = TbeAccessCommandResult.ToolInfo(
        id = ideId,
        version = backend.second.buildNumber.toString(),
        installationPath = backendInstallationPath,
        channelId = backend.first.value,
        defaultConfigDir = backendDefaultConfigDir,
      ),
    )
  }

  suspend fun runIdeInRemoteDevMode(connection: Connection, ideId: IdeId, projectPath: String?): TbeAccessCommandResult.Ok {
    val environment = findEnvironment(connection)
    // error throws IllegalStateException when the factory returns null for this environment.
    val manager = environmentViewManagerFactory.create(environment.id) ?: error("Can't create environment view manager")
    val listViewModel = manager.toolsListViewModel.firstNotNull()
    val rawInterfaces = environment.rawInterfaces.firstNotNull()
    val toolService = checkNotNull(rawInterfaces.remoteToolService) { "The agent serves no tool service" }
    val channelId = toolService.findRemoteChannelId(ideId)
    Logger.info("Channel id: $channelId for tool $ideId")
    // Without a project path the tool is launched through the tools list view model. With one it
    // goes through the agent's tool launch manager, which takes the path.
    if (projectPath == null) {
      listViewModel.launchTool(channelId, ApplicationType(ideId.value))
    }
    else {
      rawInterfaces.toolLaunchManager.launchTool(channelId, ideId.value, projectPath)
    }
    return TbeAccessCommandResult.Ok
  }

  /**
   * Runs on the IO dispatcher. The executor is passed so the helper can call findEnvironment.
   */
  suspend fun collectLogs(connection: Connection, backendChannelId: String): TbeAccessCommandResult = withContext(Dispatchers.IO) {
    collectLogsFrom(backendChannelId, connection, this@RemoteDevCommandExecutor)
  }

  /**
   * Suspends until the agent's installed-tools list contains this tool type, takes the first
   * matching entry, and converts its remote channel id to a local ChannelId through DtoMappers.
   */
  suspend fun ToolManipulationService.findRemoteChannelId(ideId: IdeId): ChannelId = with(DtoMappers) {
    val installedTools = getOrderedInstalledTools().filter { tools ->
      tools.map { it.second.toolId }.contains(ApplicationType(ideId.value))
    }.first()
    installedTools.first {
      it.second.toolId == ApplicationType(ideId.value)
    }.first.toLocal()
  }
}

/**
 * The remote tool's settings, once its environment's settings manager has them.
 */
private suspend fun backendSettingsFor(
  rawInterfaces: RawInterfaces,
  scope: CoroutineScope,
  backend: Pair<RemoteChannelId, ToolDescriptionDto>,
): ToolSettings = with(DtoMappers) {
  // Waits with no timeout until the settings manager emits non-null settings for the backend's
  // channel, after converting the remote channel id through DtoMappers.
  rawInterfaces.getToolSettingsManager(scope).getSettings(backend.first.toLocal()).filterNotNull().first()
}

/**
 * Archives the backend's logs (the remote side's and its local counterpart's) through the
 * environment's settings manager, as the tool's page does.
 */
private suspend fun collectLogsFrom(
  backendChannelId: String,
  connection: Connection,
  executor: RemoteDevCommandExecutor,
): TbeAccessCommandResult {
  // Suspends until the environment matching the connection and its raw interfaces are available.
  val rawInterfaces = executor.findEnvironment(connection).rawInterfaces.firstNotNull()
  val scope = CoroutineScope(Dispatchers.IO + Job())
  try {
    // A null result from getLogs ends the call with a Failed result. The finally block still
    // cancels the scope on that early return.
    val logs = rawInterfaces.getToolSettingsManager(scope).getLogs(ChannelId(backendChannelId))
      ?: return TbeAccessCommandResult.Failed("No logs for $backendChannelId")
    return TbeAccessCommandResult.LogsPath(logs)
  } finally {
    scope.cancel()
  }
}
