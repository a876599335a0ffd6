/*
 * Launches tools inside a remote dev environment and connects the local client to them. launchTool
 * drops a request when the same channel and project is already pending, runs launches on one
 * channel one at a time, and lists the channel in currentlyOpening until three seconds after the
 * launch. Fleet requests go to the launcher service, and the join link it returns is handed to the
 * Fleet protocol handler. Other tools are started on the backend and connected through
 * connectModern first; only if that is skipped or fails does the code use the flow-based connect
 * and register the resulting handle for the tool.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.agentNetworkApi.tools.BackendLaunchResultDto
import com.jetbrains.toolbox.agentNetworkApi.tools.FleetLaunchResult
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolAndProjectInfo
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolLauncherService
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.UnattendedHostStatusDto
import com.jetbrains.toolbox.api.remoteDev.connection.HostTunnelConnector
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.fleet.FleetProtocolHandler
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.ToolToConnectionAssociationManager
import com.jetbrains.toolbox.gateway.methods.HostConnectionMethods
import com.jetbrains.toolbox.gateway.utils.DtoMappers.toRemote
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.tools.ToolLaunchManager
import com.jetbrains.toolbox.tools.ToolProcessManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolRemoteDevStatus
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okio.Path
import org.tinylog.kotlin.Logger

internal class RemoteToolLaunchManager(
  private val devEnvironmentId: DevEnvironmentId,
  private val devEnvironmentNames: StateFlow<String>,
  private val tunnelConnectors: StateFlow<HostTunnelConnector>,
  private val toolLauncherService: ToolLauncherService,
  private val availableToolProvider: AvailableToolProvider,
  private val toolProcessManager: ToolProcessManager,
  private val fleetProtocolHandler: FleetProtocolHandler,
  private val hostConnectionMethods: HostConnectionMethods,
  private val toolToConnectionAssociation: ToolToConnectionAssociationManager.ToolToConnectionAssociation,
  private val connectionCoroutineScope: CoroutineScope,
  private val environmentScope: CoroutineScope,
) : ToolLaunchManager {

  /**
   * One lazily created lock per channel, so launches on the same channel run one after another
   * while launches on different channels run in parallel.
   */
  private val mutexes = ConcurrentHashMap<ChannelId, Mutex>()
  /**
   * Used as a concurrent set of pending (channel, project path) pairs; a null project path is a
   * key of its own.
   */
  private val currentlyOpeningChannelIdAndProject = ConcurrentHashMap<Pair<ChannelId, String?>, Unit>()

  /**
   * Channels that have a launch in progress, including the three seconds after it finishes.
   */
  override val currentlyOpening: MutableStateFlow<Set<ChannelId>> = MutableStateFlow(emptySet())

  override fun launchTool(path: Path, arguments: List<String>, runAsMode: RunAsMode): Deferred<Unit> {
    TODO("Not yet implemented")
  }

  override fun launchTool(
    channelId: ChannelId,
    toolId: String,
    projectPath: String?,
    launchArguments: List<String>?,
    wait: Boolean,
    runAs: RunAsMode?,
    runInSplitMode: Boolean?
  ): Deferred<Unit> {
    return connectionCoroutineScope.async {
      // putIfAbsent returns null only to the first caller; a duplicate request returns early, so
      // its Deferred completes without launching anything.
      val alreadyOpening = currentlyOpeningChannelIdAndProject.putIfAbsent(Pair(channelId, projectPath), Unit)

      if (alreadyOpening != null) {
        Logger.info("Skipping request to open $projectPath in $channelId in environment $devEnvironmentId because there's already pending request")
        return@async
      }

      val mutex = mutexes.computeIfAbsent(channelId) { Mutex() }

      try {
        // The channel is marked before taking the lock, so a request that is still waiting on the
        // mutex already shows as opening.
        currentlyOpening.update { it + channelId }

        mutex.withLock {
          // Tools whose application type equals the well-known Fleet type take the Fleet path;
          // every other tool ID is treated as an IntelliJ-style remote backend.
          if (ApplicationType(toolId) == WellKnownApplications.fleet) {
            launchFleet(channelId, projectPath)
          } else {
            launchRemoveDevTool(channelId, projectPath, launchArguments)
          }
        }

        // keep the channel marked as opening for a short while after the launch
        delay(3.seconds)
      } finally {
        // Runs even when the launch throws, so a later retry for the same pair is not skipped; the
        // exception still fails the returned Deferred.
        currentlyOpeningChannelIdAndProject.remove(Pair(channelId, projectPath))
        currentlyOpening.update { it - channelId }
      }
    }
  }

  /**
   * Any failure is raised as an IllegalStateException through error, which fails the Deferred from
   * launchTool.
   */
  private suspend fun launchFleet(channelId: ChannelId, projectPath: String?) {
    val result = toolLauncherService.launchFleet(ToolAndProjectInfo(channelId.toRemote(), projectPath))

    // translate failure into exception
    val status = when (result) {
      is FleetLaunchResult.Success -> result.status
      is FleetLaunchResult.Failure -> error(result.reason)
    }

    // A Success result can still carry an error in its status, and that also stops the launch.
    if (status.error != null) {
      error("Can't start Fleet due to an error: ${status.error}")
    }

    // Links without the Fleet web prefix are passed on unchanged; a null link raises instead.
    val link = status.link?.replace("https://fleet.jetbrains.com/", "jetbrains://fleet/join")
      ?: error("Can't connect to Fleet, the connection link is empty")

    Logger.info("Connecting to Fleet using $link")

    fleetProtocolHandler.handle(URI(link))
  }

  /**
   * Connects through connectModern first; the flow-based connect below is reached when the status
   * has no join link or connectModern returns false.
   */
  private suspend fun launchRemoveDevTool(channelId: ChannelId, projectPath: String?, arguments: List<String>?) {
    Logger.info("Launching remote dev: $channelId, project: $projectPath")
    // translate failure into exception
    val result = toolLauncherService.launchTool(ToolAndProjectInfo(channelId.toRemote(), projectPath, arguments))
    val initialStatus = when (result) {
      is BackendLaunchResultDto.Success -> result.status
      is BackendLaunchResultDto.Failure -> error(result.reason)
    }
    // This is null when the backend reported no join link, and in that case connectModern is
    // skipped.
    val initialStatusAsNewStatus = initialStatus.toToolStatusObject()

    if (initialStatusAsNewStatus == null) {
      Logger.warn { "Initial host IDE status indicated it's not in remote mode, won't attempt new flow" }
    } else {
      // TODO: double check states in here
      val connected = hostConnectionMethods.connectModern(
        devEnvironmentId,
        channelId.value,
        initialStatusAsNewStatus
      )

      // After a modern connection the method returns without registering any connection handle for
      // the tool.
      if (connected) {
        return
      }
    }

    val statusFlow = toolProcessManager.getRemoteDevStatus(channelId)

    // The fallback connection runs with the environment scope's context instead of the connection
    // scope that started the launch.
    withContext(environmentScope.coroutineContext) {
      // When the initial status had no join link, the fallback also cannot proceed, and the launch
      // fails here.
      val connectionLink = initialStatus.toToolStatusObject() ?: error("Remote returned a status without a join link: $initialStatus")

      val connectionHandle = hostConnectionMethods.connect(
        devEnvironmentId,
        devEnvironmentNames,
        tunnelConnectors,
        initialHostStatus = connectionLink,
        hostStatusFlow = statusFlow.map { it.filterIsInstance<ToolRemoteDevStatus.IntelliJ>() }
      )

      // The connection handle is associated with the tool only on the fallback path, and only
      // when a connection was made.
      if (connectionHandle != null) {
        // Links the handle to the tool's remote channel ID so it can be found from the tool later.
        toolToConnectionAssociation.registerConnectionForTool(channelId.toRemote(), connectionHandle)
      }
      connectionHandle
    }
  }

  /**
   * Returns null when joinLink is null; otherwise it builds an IntelliJ status from the DTO.
   */
  private fun UnattendedHostStatusDto.toToolStatusObject(): ToolRemoteDevStatus.IntelliJ? {
    val joinLink = this.joinLink ?: return null
    val applicationType: ApplicationType?
    val buildNumber: BuildNumber

    // appVersion is either "<product code>-<build number>" or just the build number
    // TODO: should fleet be distinguished also?
    val dashIndex = appVersion.indexOf('-')
    // For example, "IU-233.1234" gives product code "IU" and build "233.1234", while "233.1234"
    // alone leaves the type null. A product code that matches no available tool also leaves it
    // null, and both cases map to unknown below.
    if (dashIndex != -1) {
      val productCode = appVersion.substring(0, dashIndex)
      applicationType = availableToolProvider.state.value.tools.entries
        .firstOrNull { it.value.tool.intelliJProperties?.productCode?.value == productCode }?.key
      buildNumber = BuildNumber(appVersion.substring(dashIndex + 1))
    } else {
      applicationType = null
      buildNumber = BuildNumber(appVersion)
    }

    // The controller counts as connected if any project reports it; activity time and background
    // tasks come from the first project only. A null project list gives false, 0 and false.
    return ToolRemoteDevStatus.IntelliJ(
      pid = this.appPid,
      joinLink = joinLink,
      isControllerConnected = this.projects?.any { it.controllerConnected } ?: false,
      secondsSinceLastControllerActivity = this.projects?.firstOrNull()?.secondsSinceLastControllerActivity ?: 0L,
      backgroundTasksRunning = this.projects?.firstOrNull()?.backgroundTasksRunning ?: false,
      applicationType = applicationType ?: WellKnownApplications.unknown,
      buildNumber = buildNumber
    )
  }
}
