/*
 * Exposes the tool processes of one remote dev environment through the ToolProcessManager contract
 * by reading them from the remote tool process service of whatever RawInterfaces is current. Each
 * query switches with flatMapLatest over the rawInterfaces flow. While it is null, the query
 * yields a fixed empty or unknown value. While it holds a connection, the query collects the
 * remote flow in that connection's scope and maps DTOs to local models. Process ids are wrapped in
 * RemoteToolProcess objects that share the manager's dependencies, so later status, state and
 * shutdown calls resolve against the connection current at that time.
 */
package com.jetbrains.toolbox.gateway.impl

import com.intellij.station.comms.common.services.IdeExitRequest
import com.intellij.station.comms.common.services.IdeExitService
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolProcessIdDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolProcessStateDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolRemoteDevStatusDto
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.common.extensions.parseFragment
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.RawInterfaces
import com.jetbrains.toolbox.gateway.ToolToConnectionAssociationManager
import com.jetbrains.toolbox.gateway.project.toProjectEnvironmentId
import com.jetbrains.toolbox.gateway.utils.DtoMappers.toLocal
import com.jetbrains.toolbox.gateway.utils.DtoMappers.toRemote
import com.jetbrains.toolbox.interop.ProcessOutputHandler
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.jbclient.clientLink.JBClientConnectionHandleManager
import com.jetbrains.toolbox.project.fullRemoteProjectId
import com.jetbrains.toolbox.tools.AbstractToolProcessManager
import com.jetbrains.toolbox.tools.ToolProcessManager
import com.jetbrains.toolbox.tools.ToolStatus
import com.jetbrains.toolbox.tools.launcher.ToolParameters
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolProcess
import com.jetbrains.toolbox.tools.model.ToolProcessState
import com.jetbrains.toolbox.tools.model.ToolRemoteDevStatus
import com.jetbrains.toolbox.tools.model.channelIdOrNull
import com.jetbrains.toolbox.tools.toToolStatus

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.job
import kotlinx.coroutines.plus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

import org.tinylog.kotlin.Logger

/**
 * The constructor dependencies are handed unchanged to every RemoteToolProcess created by
 * wrapRemoteProcess, so manager and processes see the same connection flow and scope.
 */
internal class RemoteToolProcessManager(
  private val environmentId: DevEnvironmentId,
  private val rawInterfaces: StateFlow<RawInterfaces?>,
  private val clientHandleManager: JBClientConnectionHandleManager,
  private val toolToConnectionAssociation: ToolToConnectionAssociationManager.ToolToConnectionAssociation,
  private val clientConnectionTracker: ClientConnectionTracker,
  private val coroutineScope: CoroutineScope,
) : AbstractToolProcessManager(coroutineScope) {

  /**
   * flatMapLatest drops the previous remote subscription whenever rawInterfaces changes. The
   * suspending stateIn waits for the first set before returning. Converting into a HashSet
   * collapses equal wrappers, and since all non-id fields are shared references, two equal ids
   * give one element.
   */
  override suspend fun getProcesses(): StateFlow<Set<ToolProcess>> {
    return rawInterfaces.flatMapLatest { rawInterfaces ->
      if (rawInterfaces == null) {
        // With no connection there is nothing to query, so the flow holds an empty set until a
        // connection appears.
        SingleStateFlow(emptySet<RemoteToolProcess>())
      } else {
        rawInterfaces.toolProcessService
          .processes()
          .stateInRawInterfacesScope(rawInterfaces)
          .mapState { runningTools ->
            runningTools.mapTo(HashSet()) { wrapRemoteProcess(it) }
          }
      }
    }.stateIn(coroutineScope)
  }


  /**
   * Same switching as getProcesses, but the channel filter is applied remotely after converting
   * the id with toRemote.
   */
  override suspend fun getProcessesForChannel(channelId: ChannelId): StateFlow<Set<ToolProcess>> {
    return rawInterfaces.flatMapLatest { rawInterfaces ->
      if (rawInterfaces == null) {
        SingleStateFlow(emptySet<RemoteToolProcess>())
      } else {
        rawInterfaces.toolProcessService
          .getProcessesByChannelId(channelId.toRemote())
          .stateInRawInterfacesScope(rawInterfaces)
          .mapState { runningTools ->
            runningTools.mapTo(HashSet()) { wrapRemoteProcess(it) }
          }
      }
    }.stateIn(coroutineScope)
  }

  override suspend fun launchTool(
    channelId: ChannelId,
    toolId: String,
    projectId: String?,
    arguments: List<String>?,
    runAsMode: RunAsMode?,
    runInSplitMode: Boolean?,
    stdoutHandler: ProcessOutputHandler?,
    stderrHandler: ProcessOutputHandler?,
    parameters: ToolParameters?,
  ): ToolProcess {
    TODO("Not yet implemented")
  }

  /**
   * Job.join suspends until the manager's scope job and all its children complete, so this returns
   * only after the scope is cancelled or finishes.
   */
  override suspend fun awaitClosed() {
    return coroutineScope.coroutineContext.job.join()
  }

  /**
   * A new wrapper is built on each emission. Identity therefore does not matter, and only
   * data-class equality does.
   */
  private fun wrapRemoteProcess(id: ToolProcessIdDto): RemoteToolProcess {
    return RemoteToolProcess(id, environmentId, rawInterfaces, clientHandleManager,
      toolToConnectionAssociation, clientConnectionTracker, coroutineScope)
  }

  companion object {
    /**
     * As a data class, equals and hashCode cover every constructor property, including id, which
     * is what lets the process sets deduplicate wrappers.
     */
    private data class RemoteToolProcess(
      private val id: ToolProcessIdDto,
      private val environmentId: DevEnvironmentId,
      private val rawInterfaces: StateFlow<RawInterfaces?>,
      private val clientHandleManager: JBClientConnectionHandleManager,
      private val toolToConnectionAssociation: ToolToConnectionAssociationManager.ToolToConnectionAssociation,
      private val clientConnectionTracker: ClientConnectionTracker,
      private val coroutineScope: CoroutineScope,
    ) : ToolProcess {

      /**
       * Status goes through the same DTO mapping as getState, then through toToolStatus. While
       * disconnected it stays UNKNOWN rather than reporting NoProcess.
       */
      override suspend fun getStatus(): StateFlow<ToolStatus> {
        return rawInterfaces.flatMapLatest { rawInterfaces ->
          if (rawInterfaces == null) {
            SingleStateFlow(ToolStatus.UNKNOWN)
          } else {
            rawInterfaces.toolProcessService
              .getState(id)
              .stateInRawInterfacesScope(rawInterfaces)
              .mapState {
                it.toProcessState(environmentId).toToolStatus()
              }
          }
        }.stateIn(coroutineScope)
      }

      override suspend fun getState(): StateFlow<ToolProcessState> {
        return rawInterfaces.flatMapLatest { rawInterfaces ->
          if (rawInterfaces == null) {
            SingleStateFlow<ToolProcessState>(ToolProcessState.NoProcess)
          } else {
            rawInterfaces.toolProcessService
              .getState(id)
              .stateInRawInterfacesScope(rawInterfaces)
              .mapState { it.toProcessState(environmentId) }
          }
        }.stateIn(coroutineScope)
      }

      /**
       * Order: take one state snapshot. Then close any legacy client found by fingerprint, then
       * ask a services client to exit the IDE. Finally ask the remote service to stop the process.
       * Every client step is skipped when no channel id is known.
       */
      override suspend fun shutdown(forced: Boolean) {
        // While disconnected, shutdown returns without contacting anything or logging.
        val rawInterfaces = rawInterfaces.value ?: return
        val toolProcessService = rawInterfaces.toolProcessService
        val toolLauncherService = rawInterfaces.toolLauncherService
        // first() takes a single current value instead of keeping a subscription, since only the
        // channel id is needed here.
        val state = toolProcessService
          .getState(id)
          .stateInRawInterfacesScope(rawInterfaces)
          .first()
          .toProcessState(environmentId)
        val channelId = state.channelIdOrNull

        if (channelId == null) {
          Logger.error("No channel id for remote process found, fallback to remote shutdown")
          toolProcessService.shutdown(id, forced)
          return
        }

        // The client fingerprint is carried in the "fp" parameter of the join link fragment
        val clientToolSocketAddress = toolToConnectionAssociation.getConnectionForTool(channelId.toRemote())?.currentJoinLink?.parseFragment()?.get(
          "fp")
        // The fingerprint is null when there is no association, no join link or no fp parameter;
        // the lookup then receives null.
        val legacyClientConnectionHandle =
          clientHandleManager.findConnectionByFingerprint(clientToolSocketAddress)

        // Null when no legacy handle was found. The value is read again only to decide whether to
        // log that no client is connected.
        val legacyHandleResult = legacyClientConnectionHandle?.let {
          Logger.info("Found client connected to the tool $channelId. Shutting down...")
          it.close()
        }

        val clientConnectionHandle = clientConnectionTracker.tryGetServicesClient(environmentId, channelId.value)

        // The exit request is sent only when the connected IDE supports IdeExitService. It is
        // marked user-initiated, never restarts, and passes forced through as force.
        if (clientConnectionHandle?.ideConnection?.supports(IdeExitService) == true) {
          clientConnectionHandle.request(IdeExitService, IdeExitRequest(userInitiated = true, force = forced, restart = false))
        }

        // Logged only when neither a legacy handle nor a services client was found. The remote
        // shutdown below still runs.
        if (legacyHandleResult == null && clientConnectionHandle == null) {
          Logger.info("No client connected to the tool $channelId")
        }

        // The remote shutdown is issued after the client-side steps, even when an IDE exit request
        // was already sent.
        toolProcessService.shutdown(id, forced)

      }

    }

    /**
     * In the context sum, the caller's elements replace same-key elements of connectionScope,
     * including its Job. The sharing coroutine therefore runs under the caller's job, and stateIn
     * suspends until the first value arrives.
     */
    private suspend fun <T> Flow<T>.stateInRawInterfacesScope(rawInterfaces: RawInterfaces): StateFlow<T> {
      return stateIn(rawInterfaces.connectionScope + coroutineContext)
    }

    /**
     * Remote states never carry an IDE connection, so it is always null. Project ids are
     * qualified with this environment to make them distinct from local ones.
     */
    private fun ToolProcessStateDto.toProcessState(environmentId: DevEnvironmentId): ToolProcessState {
      // NoProcess and Terminated carry no data. Exiting keeps only pid, forced and channel id, and
      // ProcExists has no projects. toSet merges remote project ids that qualify to the same full
      // id.
      return when (this) {
        is ToolProcessStateDto.NoProcessDto -> ToolProcessState.NoProcess
        is ToolProcessStateDto.ProcExistsDto -> {
          ToolProcessState.ProcExists(
            pid = pid,
            channelId = channelId?.toLocal(),
            connection = null,
            remoteDevStatus = remoteDevStatus?.toLocal()
          )
        }
        is ToolProcessStateDto.ToolActiveDto -> {
          ToolProcessState.ToolActive(
            pid = pid,
            channelId = channelId?.toLocal(),
            connection = null,
            projects = projects.map { fullRemoteProjectId(environmentId.toProjectEnvironmentId().value, it) }.toSet(),
            remoteDevStatus = remoteDevStatus?.toLocal()
          )
        }
        is ToolProcessStateDto.ToolErrorDto -> {
          ToolProcessState.ToolError(
            pid = pid,
            channelId = channelId?.toLocal(),
            connection = null,
            projects = projects.map { fullRemoteProjectId(environmentId.toProjectEnvironmentId().value, it) }.toSet(),
            remoteDevStatus = remoteDevStatus?.toLocal()
          )
        }
        is ToolProcessStateDto.TerminatedDto -> {
          ToolProcessState.Terminated
        }
        is ToolProcessStateDto.ExitingDto -> {
          ToolProcessState.Exiting(
            pid = pid,
            forced = forced,
            channelId = channelId?.toLocal()
          )
        }
      }
    }

    /**
     * The when covers IntelliJRemoteDevStatusDto. Its raw applicationType and buildNumber values
     * are wrapped in ApplicationType and BuildNumber.
     */
    private fun ToolRemoteDevStatusDto.toLocal(): ToolRemoteDevStatus.IntelliJ {
      return when (this) {
        is ToolRemoteDevStatusDto.IntelliJRemoteDevStatusDto -> {
          ToolRemoteDevStatus.IntelliJ(
            pid = pid,
            joinLink = joinLink,
            isControllerConnected = isControllerConnected,
            secondsSinceLastControllerActivity = secondsSinceLastControllerActivity,
            backgroundTasksRunning = backgroundTasksRunning,
            applicationType = ApplicationType(applicationType),
            buildNumber = BuildNumber(buildNumber)
          )
        }
      }
    }
  }
}

/**
 * On every change of the channel's process set, the state flow of each process is fetched again
 * and reduced to its remoteDevStatus when the state is a MaybeHasRemoteDevStatus. The results are
 * combined into one list with nulls dropped. For example, two processes, one with status S and one
 * without a status, emit [S].
 */
@OptIn(ExperimentalCoroutinesApi::class)
suspend fun ToolProcessManager.getRemoteDevStatus(channelId: ChannelId): Flow<List<ToolRemoteDevStatus>> {
    return getProcessesForChannel(channelId).flatMapLatest { processes ->
        val remoteDevStatuses = processes.orEmpty().map { toolProcess ->
            val processState = toolProcess.getState()
            processState.map { (it as? ToolProcessState.MaybeHasRemoteDevStatus)?.remoteDevStatus }
        }
        // combine over an empty list of flows never emits, so an empty process set is turned
        // explicitly into a single empty list.
        if (remoteDevStatuses.isEmpty()) {
            SingleStateFlow(emptyList())
        } else {
            combine(remoteDevStatuses) { it.filterNotNull() }
        }
    }
}
