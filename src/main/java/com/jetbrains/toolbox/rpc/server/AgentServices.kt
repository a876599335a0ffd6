/*
 * Implements the agent's RPC services on top of its own managers. Each service maps the agent's
 * models to DTOs and forwards calls to the matching manager. Streams of state are flows that
 * re-map the managers' state flows, so a client sees every change. Bridge classes turn the agent's
 * local log lines, notifications, URL opens and snackbars into shared flows that clients follow.
 * Snackbars also keep one pending answer per id, which is completed when the client replies or the
 * snackbar is closed.
 */
package com.jetbrains.toolbox.rpc.server

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.tbe.config.machine.TbeMachineConfigFactory
import com.jetbrains.toolbox.accounts.AuthToken
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.agentNetworkApi.enterprise.EnterpriseAuthenticationService
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.ToolboxEnterpriseMachineConfigSuggestion
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.tinylog.kotlin.Logger
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.gateway.remote.JBAccountData
import com.jetbrains.toolbox.gateway.remote.JBAuthenticationService
import com.jetbrains.toolbox.gateway.remote.SnackbarService
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.SnackbarManager
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CancellationException
import com.jetbrains.toolbox.agentNetworkApi.event.EventService
import com.jetbrains.toolbox.agentNetworkApi.event.dto.NotificationDto
import com.jetbrains.toolbox.integration.UrlHandler
import java.net.URI
import com.jetbrains.toolbox.agent.network.mappers.toDto
import com.jetbrains.toolbox.agent.network.mappers.toLoggingLevel
import com.jetbrains.toolbox.agent.network.mappers.toVerbosity
import com.jetbrains.toolbox.agentNetworkApi.logs.LogService
import com.jetbrains.toolbox.agentNetworkApi.logs.LogsCollectorService
import com.jetbrains.toolbox.agentNetworkApi.projects.ProjectManipulationService
import com.jetbrains.toolbox.agentNetworkApi.settings.DiskUsageService
import com.jetbrains.toolbox.agentNetworkApi.settings.SettingsService
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.DirectoryValidationErrorDto
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.DiskUsageDto
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.EnvironmentDto
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.HttpLoggingVerbosityDto
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.LeftoverToolDto
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.LockableValueDto
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.LoggingLevelDto
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.ProxyDto
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.SettingsDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.MultipartBlobDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.diskUsage.DiskUsageManager
import com.jetbrains.toolbox.environment.EnvironmentDescriptorManager
import com.jetbrains.toolbox.environment.dto.EnvironmentDescriptorDto
import com.jetbrains.toolbox.environment.model.EnvironmentDescriptor
import com.jetbrains.toolbox.logsDirectory
import com.jetbrains.toolbox.gateway.project.model.CachedEnvironmentDto
import com.jetbrains.toolbox.gateway.utils.DtoMappers.toRemote
import com.jetbrains.toolbox.project.FileSystemProject
import com.jetbrains.toolbox.project.InstalledToolOpenProject
import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.settings.ProxyType
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.settings.withNewInstallDirectoryForTools
import com.jetbrains.toolbox.tools.logs.ToolLogCollector
import com.jetbrains.toolbox.util.getApplicationInstallPath
import java.io.File
import java.nio.file.Files
import java.util.Base64
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import okio.Path.Companion.toOkioPath
import okio.Path.Companion.toPath
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.tinylog.Level
import org.tinylog.core.LogEntry
import org.tinylog.core.LogEntryValue
import org.tinylog.writers.Writer

/**
 * The agent's own settings and the machine it runs on.
 */
class SettingsServiceImpl(
  private val settingsManager: SettingsManager,
  private val environmentDescriptorManager: EnvironmentDescriptorManager,
  val coroutineContext: CoroutineContext,
) : SettingsService {
  /**
   * Re-maps on every settings change, so a client following this flow sees each update made by the
   * setters below.
   */
  override fun settings(): Flow<SettingsDto> = settingsManager.settings.map { it.toDto() }

  /**
   * Wrapped in flow, so the descriptor manager is asked only when a client collects, and once for
   * each collector.
   */
  override fun environmentDescription(): Flow<EnvironmentDescriptorDto> = flow {
    emitAll(environmentDescriptorManager.getEnvironmentDescriptor().map { it.toDto() })
  }

  /**
   * Reads the current value of the same descriptor flow without following it.
   */
  override suspend fun getMostRecentEnvironmentDescription() = environmentDescriptorManager.getEnvironmentDescriptor().value.toDto()

  override suspend fun getEnvironmentInfo(): EnvironmentDto {
    // Disk space is measured on the volume of the user's home directory, in bytes.
    val home = File(System.getProperty("user.home"))
    // Total memory is sent only when the JVM's OS MXBean is the com.sun.management one; otherwise
    // it is null.
    return EnvironmentDto(
      EnvironmentDto.Os(OS.type, "${System.getProperty("os.name")} ${System.getProperty("os.version")}"),
      EnvironmentDto.SystemInfo(
        System.getProperty("os.arch"), Runtime.getRuntime().availableProcessors(),
        (java.lang.management.ManagementFactory.getOperatingSystemMXBean() as? com.sun.management.OperatingSystemMXBean)?.totalMemorySize,
        home.usableSpace, home.totalSpace,
      ),
      EnvironmentDto.Agent(Build.buildNumber.toString()),
    )
  }

  /**
   * Every setter goes through this. Each one copies only the nested section it changes, so the
   * other settings stay as they are.
   */
  private fun update(transform: (SelfSettings) -> SelfSettings) = settingsManager.updateSettings(transform)

  override suspend fun setUpdateAllAutomatically(value: Boolean) = update { it.copy(tools = it.tools.copy(updateAllAutomatically = value)) }
  /**
   * Instant rollback is stored as the backup limit: true sets 1 and false sets 0. toDto reads it
   * back as backupLimit > 0, so a limit of 3 set elsewhere also shows as true.
   */
  override suspend fun setInstantRollback(value: Boolean) = update { it.copy(tools = it.tools.copy(backupLimit = if (value) 1 else 0)) }

  override suspend fun setInstallLocation(value: String): String {
    // The directory changes only when validation returns null. Either way the install path now in
    // effect is returned, so a rejected value returns the old path.
    if (validateInstallLocation(value) == null) update { it.withNewInstallDirectoryForTools(value) }
    return settingsManager.settings.value.getApplicationInstallPath().toString()
  }

  override suspend fun validateInstallLocation(value: String): DirectoryValidationErrorDto? {
    val file = File(value.trim())
    // The checks run in order. A blank value is NotExists before the file is looked at. A missing
    // path passes. An existing file that is not a directory is NotDirectory. An unwritable
    // directory is NotWritable.
    return when {
      value.isBlank() -> DirectoryValidationErrorDto.NotExists
      !file.exists() -> null // created on the move
      !file.isDirectory -> DirectoryValidationErrorDto.NotDirectory
      !Files.isWritable(file.toPath()) -> DirectoryValidationErrorDto.NotWritable
      else -> null
    }
  }

  override suspend fun setAllowPatches(value: Boolean) = update { it.copy(advanced = it.advanced.copy(allowPatches = value)) }
  /**
   * Stored as the lowercase name of the mapped tinylog level. toDto matches it back
   * case-insensitively, so a stored name with no Level entry reads back as null.
   */
  override suspend fun setLoggingLevel(value: LoggingLevelDto) = update { it.copy(advanced = it.advanced.copy(logLevel = value.toLoggingLevel().name.lowercase())) }
  override suspend fun setHttpLoggingVerbosity(value: HttpLoggingVerbosityDto) = update { it.copy(advanced = it.advanced.copy(httpLoggingVerbosity = value.toVerbosity())) }
  /**
   * valueOf maps by enum name and throws IllegalArgumentException when ProxyType has no entry of
   * the DTO's name.
   */
  override suspend fun setProxyType(value: ProxyDto.Type) = update { it.copy(proxy = it.proxy.copy(type = ProxyType.valueOf(value.name))) }
  override suspend fun setProxyConfigurationUrl(value: String) = update { it.copy(proxy = it.proxy.copy(configurationUrl = value)) }
  override suspend fun setProxyHost(value: String) = update { it.copy(proxy = it.proxy.copy(host = value)) }
  override suspend fun setProxyPort(value: Int) = update { it.copy(proxy = it.proxy.copy(port = value)) }
  override suspend fun setProxyUsername(value: String) = update { it.copy(proxy = it.proxy.copy(auth = it.proxy.auth.copy(username = value))) }

  override suspend fun setProxyPassword(value: String?) {
    // The password is kept by the settings manager apart from SelfSettings, and null is stored as
    // an empty string. toDto sends only the username, never the password.
    settingsManager.proxyPassword = value.orEmpty()
  }

  /**
   * Update-all-automatically is always sent unlocked: the second argument of LockableValueDto is
   * false.
   */
  private fun SelfSettings.toDto() = SettingsDto(
    LockableValueDto(tools.updateAllAutomatically, false),
    tools.backupLimit > 0,
    getApplicationInstallPath().toString(),
    StandardPaths.userInstallPath.toString(),
    advanced.allowPatches,
    advanced.logLevel?.let { level -> Level.entries.firstOrNull { it.name.equals(level, ignoreCase = true) }?.toDto() },
    advanced.httpLoggingVerbosity.toDto(),
    ProxyDto(ProxyDto.Type.valueOf(proxy.type.name), proxy.configurationUrl, proxy.host, proxy.port, proxy.auth.username),
  )

  private fun EnvironmentDescriptor.toDto() = EnvironmentDescriptorDto(
    EnvironmentDescriptorDto.Tools(
      tools.allowInstallation, tools.allowUpdate, tools.allowUninstallation, tools.allowLogCollection,
      tools.location.map { EnvironmentDescriptorDto.ToolLocation(it.path, it.levels) },
      tools.allowed?.map { EnvironmentDescriptorDto.ToolFilter(it.type, it.builds) },
      tools.disallowed.map { EnvironmentDescriptorDto.ToolFilter(it.type, it.builds) },
    ),
    allowPortForwarding,
  )
}

/**
 * The disk space of the agent's downloads, backups and leftover folders, through its disk usage manager.
 */
class DiskUsageServiceImpl(private val diskUsage: DiskUsageManager, val coroutineContext: CoroutineContext) : DiskUsageService {
  /**
   * combine emits again whenever either the sizes or the cleaning status change. Each cleaning
   * flag is true only while the manager reports that target being cleaned.
   */
  override fun diskUsage(): Flow<DiskUsageDto> = diskUsage.state.combine(diskUsage.status) { usage, status ->
    val cleaning = (status as? DiskUsageManager.Status.Cleaning)?.target
    DiskUsageDto(
      cleaning == DiskUsageManager.Status.Cleaning.Target.DOWNLOAD_CACHE,
      cleaning == DiskUsageManager.Status.Cleaning.Target.BACKUP_DIRECTORIES,
      usage.leftoverIDEDirectories.knownDirectoryPaths().isNotEmpty(),
      usage.leftoverIDEDirectories.totalFileSize.bytes,
      usage.downloadCache?.size?.bytes ?: 0,
      usage.backups.totalFileSize.bytes,
      usage.leftoverIDEDirectories.keys.map { it.toDto() },
    )
  }

  override suspend fun cleanBackups() = diskUsage.cleanUpBackups(force = true)
  override suspend fun cleanDownloadCache() = diskUsage.cleanUpDownloadCache(force = true)

  override suspend fun cleanLeftoverDirectories(leftoverTool: LeftoverToolDto) {
    // The leftover tool is found by comparing each known key's DTO with the one given. If none
    // matches, nothing is cleaned and no error is raised.
    diskUsage.state.value.leftoverIDEDirectories.keys.firstOrNull { it.toDto() == leftoverTool }?.let { diskUsage.cleanUpLeftoverDirectories(it) }
  }

  override suspend fun cleanAllLeftoverDirectories() = diskUsage.cleanUpLeftoverDirectories()
}

/**
 * The projects that the agent's project manager knows, with the installed tools that open them.
 */
class ProjectManipulationServiceImpl(
  private val projects: ProjectManager,
  private val tools: ToolStateManager,
  val coroutineContext: CoroutineContext,
) : ProjectManipulationService {
  /**
   * Counts the projects in the current state, including those marked deleted.
   */
  override suspend fun getProjectsCount(): Long = projects.state.value.projects.size.toLong()

  override fun getProjects(): Flow<CachedEnvironmentDto> = flow {
    // Emits a new environment whenever the project state or the ordered list of installed tools
    // changes; the launch method list is rebuilt from empty each time.
    emitAll(projects.state.combine(tools.getOrderedTools()) { model, installed ->
      val toolsByChannel = installed.toMap()
      val launchMethods = mutableListOf<CachedEnvironmentDto.LaunchMethod>()
      // Only file system projects are sent. Each project's methods are indexes into the shared
      // launchMethods list, added in project order and then in each project's sorted method order.
      // For example, a first project with two usable methods gets [0, 1], and the next one with
      // one method gets [2].
      val checkedOut = model.projects.filterIsInstance<FileSystemProject>().map { project ->
        val methods = model.sortedLaunchMethods(project.id).filterIsInstance<InstalledToolOpenProject>().mapNotNull { method ->
          val tool = toolsByChannel[method.channelId] ?: return@mapNotNull null
          launchMethods += CachedEnvironmentDto.InstalledToolLaunchMethod(method.id.id, method.channelId.toRemote(), tool.toolId, tool.toolName, null)
          launchMethods.lastIndex
        }
        CachedEnvironmentDto.Project(
          project.id.value, project.name, project.path.toString(), listOf(project.path.toString()),
          null, null, project.lastModified, methods, project.deleted,
        )
      }
      CachedEnvironmentDto("", "", checkedOut, launchMethods)
    })
  }
}

/**
 * The agent's logs folder and a tool's logs, zipped and sent in parts.
 */
class LogsCollectorServiceImpl(private val toolLogs: ToolLogCollector, val coroutineContext: CoroutineContext) : LogsCollectorService {
  override suspend fun logExists(channelId: RemoteChannelId): Boolean = toolLogs.canCollect(channelId.value)

  /**
   * Builds the zip in a temporary directory, then streams it as BeginDto, Base64 PartDto chunks
   * and EndDto. Any failure other than cancellation ends the flow with ErrorDto instead of an
   * exception. The temporary directory is removed in every case.
   */
  override fun collectLogs(channelId: RemoteChannelId?, includeAll: Boolean): Flow<MultipartBlobDto> = flow {
    val folder = Files.createTempDirectory("agent-logs")
    try {
      val agentLogs = logsDirectory.toFile()
      // A lazy sequence, so the folder is walked while the zip is written. Without includeAll,
      // only files whose name contains latest are taken.
      val logs = agentLogs.walkTopDown().filter { it.isFile && (includeAll || it.name.contains("latest")) }
      // The tool's logs are copied into the tool folder before the zip is written, so the walk
      // below finds them. Without a channel that folder does not exist and the walk adds nothing.
      if (channelId != null) toolLogs.collectLogsForChannel(channelId.value, folder.resolve("tool").toOkioPath())
      val zip = folder.resolve("logs.zip").toFile()
      ZipOutputStream(zip.outputStream()).use { out ->
        logs.forEach { out.putNextEntry(ZipEntry("agent/${it.relativeTo(agentLogs).invariantSeparatorsPath}")); it.inputStream().use { input -> input.copyTo(out) } }
        folder.resolve("tool").toFile().walkTopDown().filter { it.isFile }.forEach {
          // The path relative to the temporary folder already starts with tool/, so the prefix is
          // removed and added back once. For example, tool/idea/log.txt becomes the entry
          // tool/idea/log.txt, not tool/tool/idea/log.txt.
          out.putNextEntry(ZipEntry("tool/${it.relativeTo(folder.toFile()).invariantSeparatorsPath.removePrefix("tool/")}"))
          it.inputStream().use { input -> input.copyTo(out) }
        }
      }
      emit(MultipartBlobDto.BeginDto("application/zip"))
      zip.inputStream().use { input ->
        val buffer = ByteArray(64 * 1024)
        while (true) {
          val read = input.read(buffer)
          if (read < 0) break
          // copyOf(read) makes the last, shorter chunk hold only the bytes read. For example, a
          // 150 KiB zip is sent as parts of 64, 64 and 22 KiB before encoding.
          emit(MultipartBlobDto.PartDto(Base64.getEncoder().encodeToString(buffer.copyOf(read))))
        }
      }
      emit(MultipartBlobDto.EndDto)
    } catch (e: Exception) {
      // Cancellation is rethrown so that a collector stopping the flow is not turned into an
      // ErrorDto.
      if (e is CancellationException) throw e
      emit(MultipartBlobDto.ErrorDto(e.message ?: e.toString()))
    } finally {
      folder.toFile().deleteRecursively()
    }
  }.flowOn(Dispatchers.IO)
}

/**
 * The agent's log writer (tinylog's `writer3` on the agent): each entry as the structured line that
 * the app's log collector reads, kept for the clients of [LogServiceImpl].
 */
class AgentLogWriter(@Suppress("UNUSED_PARAMETER") properties: Map<String, String>) : Writer {
  companion object {
    /**
     * Shared by every writer instance and every client. Up to 1000 lines are buffered for slow
     * collectors, and past that the oldest are dropped, so write never blocks logging. There is no
     * replay, so a new collector sees only lines written after it subscribes.
     */
    val lines = MutableSharedFlow<String>(extraBufferCapacity = 1000, onBufferOverflow = BufferOverflow.DROP_OLDEST)
  }

  /**
   * tinylog fills only these values into each entry, so write must read nothing else.
   */
  override fun getRequiredLogEntryValues(): Collection<LogEntryValue> =
    listOf(LogEntryValue.LEVEL, LogEntryValue.MESSAGE, LogEntryValue.CLASS, LogEntryValue.TAG, LogEntryValue.EXCEPTION)

  override fun write(entry: LogEntry) {
    // Each entry becomes one JSON object on one line. The tag and exception keys appear only when
    // the entry has them, and a missing message is written as an empty string.
    val line = buildJsonObject {
      put("level", entry.level.name)
      put("message", entry.message.orEmpty())
      put("class", entry.className)
      entry.tag?.let { put("tag", it) }
      entry.exception?.let { put("exception", it.stackTraceToString()) }
    }
    // tryEmit never suspends; while no client collects, the line is discarded.
    lines.tryEmit(line.toString())
  }

  override fun flush() = Unit
  override fun close() = Unit
}

/**
 * The agent's log lines, as they are written from the moment a client follows them.
 */
class LogServiceImpl(val coroutineContext: CoroutineContext) : LogService {
  /**
   * Hands out the writer's shared flow itself, so every client follows the same lines.
   */
  override fun getLogs(): Flow<String> = AgentLogWriter.lines
}

/**
 * The agent's notifications and the pages it would open: the agent has no desktop of its own, so
 * they go to its client (the agent's container binds this as its [Notifications] and [UrlHandler]).
 */
class AgentEvents : Notifications, UrlHandler {
  /**
   * Each flow buffers 100 events and drops the oldest past that. Without replay, events sent while
   * no client listens are lost.
   */
  val notifications = MutableSharedFlow<NotificationDto>(extraBufferCapacity = 100, onBufferOverflow = BufferOverflow.DROP_OLDEST)
  val urls = MutableSharedFlow<String>(extraBufferCapacity = 100, onBufferOverflow = BufferOverflow.DROP_OLDEST)

  /**
   * With DROP_OLDEST buffering, emit does not suspend, so showing a message never waits for the
   * client.
   */
  override suspend fun showInfoMessage(message: String) = notifications.emit(NotificationDto(NotificationDto.Level.Info, message))
  override suspend fun showErrorMessage(message: String) = notifications.emit(NotificationDto(NotificationDto.Level.Error, message))
  override fun openUrl(url: String) {
    // tryEmit lets the non-suspending UrlHandler methods publish; a URI is sent as its string
    // form.
    urls.tryEmit(url)
  }
  override fun openUri(uri: URI) {
    urls.tryEmit(uri.toString())
  }
}

class EventServiceImpl(private val events: AgentEvents, val coroutineContext: CoroutineContext) : EventService {
  /**
   * Both services return the AgentEvents flows as they are, so every connected client gets every
   * event.
   */
  override fun notifications(): Flow<NotificationDto> = events.notifications
  override fun openUrlRequests(): Flow<String> = events.urls
}

/**
 * The agent's snackbars: the client shows them and answers (the agent's container binds this as
 * its [SnackbarManager]); one that is closed before an answer counts as unanswered.
 */
class AgentSnackbars(override val i18n: I18n) : SnackbarManager {
  val requests = MutableSharedFlow<SnackbarInfo>(extraBufferCapacity = 100, onBufferOverflow = BufferOverflow.DROP_OLDEST)
  /**
   * Pending answers are keyed by snackbar id. An entry is removed when it is answered or closed,
   * so only the first completion counts, and a later answer for the same id does nothing.
   */
  private val answers = ConcurrentHashMap<String, CompletableDeferred<SnackbarResult>>()

  override suspend fun showSnackbar(info: SnackbarInfo): SnackbarResult {
    // The deferred is registered before the request is emitted, so an answer that arrives right
    // after the emit still finds it.
    val answer = CompletableDeferred<SnackbarResult>().also { answers[info.id] = it }
    requests.emit(info)
    // Suspends until answer or closeSnackbar completes the deferred.
    return answer.await()
  }

  override suspend fun closeSnackbar(info: SnackbarInfo) {
    // Closing a snackbar that is still pending resumes its caller with NoAction.
    answers.remove(info.id)?.complete(SnackbarResult.NoAction)
  }

  fun answer(id: String, result: SnackbarResult) {
    answers.remove(id)?.complete(result)
  }
}

class SnackbarServiceImpl(private val snackbars: AgentSnackbars, val coroutineContext: CoroutineContext) : SnackbarService {
  override fun snackbars(): Flow<SnackbarInfo> = snackbars.requests
  /**
   * A client's reply goes to the pending snackbar of that id.
   */
  override suspend fun result(id: String, result: SnackbarResult) = snackbars.answer(id, result)
}

/**
 * The app's account on the agent: the agent takes the account and token that the app hands over,
 * and asks for a new token once its account has expired.
 */
class JBAuthenticationServiceImpl(private val accounts: JetBrainsAccountProvider, val coroutineContext: CoroutineContext) : JBAuthenticationService {
  /**
   * Emits the account id each time the active account flow yields an expired account. The client
   * is expected to answer through handleCredentials.
   */
  override fun authRequests(): Flow<String> = accounts.activeAccount.filterNotNull().filter { it.expired }.map { it.id }
  override suspend fun handleCredentials(data: JBAccountData) = accounts.handleCredentials(data.account, data.authorization)
}

/**
 * The organisation's sign-in that the app hands to the agent: the agent takes the organisation's
 * machine config and the app's token, reads the organisation's tools and policies with them, and
 * asks for a new token once its account has expired.
 */
class EnterpriseAuthenticationServiceImpl(
  private val configs: EnterpriseConfigManager,
  private val accounts: ToolboxEnterpriseAccountProvider,
  private val refresher: ApplicationsRefresher,
  val coroutineContext: CoroutineContext,
) : EnterpriseAuthenticationService {
  override suspend fun joinOrganization(organizationUrl: String, configData: ByteArray, refreshToken: AuthToken) {
    val config = TbeMachineConfigFactory.fromConfigData(configData)
    // The machine config is accepted only when it differs from the current one, so joining again
    // with the same config does not reset it.
    if (configs.config.value?.machineConfig != config) configs.acceptConfigFromLink(ToolboxEnterpriseMachineConfigSuggestion(config))
    try {
      accounts.handleCredentials(organizationUrl, refreshToken)
    } catch (e: Exception) {
      // ensureActive throws if the caller was cancelled, so a cancellation is not logged as a
      // failed sign-in.
      currentCoroutineContext().ensureActive()
      Logger.error(e, "Failed to sign in to $organizationUrl with the app's token")
      // On a failed sign-in no refresh is scheduled and the caller returns normally, with no
      // error.
      return
    }
    Logger.info("Signed in to $organizationUrl with the app's token")
    // The application list is refreshed only after a successful sign-in.
    refresher.scheduleApplicationsListRefresh(ModelUpdateReason.LOGGED_IN)
  }

  override suspend fun leaveOrganization() = configs.leaveOrganization()

  /**
   * Same rule as the JetBrains account: the id of an expired active account asks the client for a
   * new token.
   */
  override fun tokenRefreshRequests(): Flow<String> = accounts.activeAccount.filterNotNull().filter { it.expired }.map { it.id }
}

