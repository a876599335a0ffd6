/*
 * Dispatches actions invoked on a recent project to handlers that act on the project's remote
 * development environment. runAction resolves the action id to one of the singleton actions in the
 * companion map, and that action calls back into the runner's private process methods. Any
 * exception, including one for an unknown id, is logged and not rethrown. Both handlers first turn
 * the project id into a DevEnvironment through getEnvironment and return quietly when none is
 * found. Showing the environment launches a UI event on the runner's coroutine scope, while log
 * collection runs on the environment's own scope.
 */
package com.jetbrains.toolbox.jbclient

import com.intellij.station.comms.common.recents.RecentProjectsRequest
import com.intellij.station.comms.common.recents.RecentProjectsResponse
import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.gateway.project.toProjectEnvironmentId
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.project.RemoteProject
import com.jetbrains.toolbox.tools.model.ProjectId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class RecentProjectActionsRunner(
  private val environmentManager: DevEnvironmentManager,
  private val projectManager: ProjectManager,
  private val uiGlobalState: UIGlobalState,
  private val remoteDevLogArchiveCollector: RemoteDevLogArchiveCollector,
  private val coroutineScope: CoroutineScope,
) {
  companion object {
    /**
     * Each key must match the id that the corresponding toResponseAction puts into the response,
     * so that an action offered to the client can be resolved when it is invoked.
     */
    private val actions =
      mapOf<String, RecentProjectActionInfo>(
        "action-view-environment" to ViewEnvironmentAction,
        "action-collect-logs" to CollectLogsAction,
      )

    /**
     * Throws IllegalArgumentException for an id missing from the map; runAction catches it.
     */
    fun getAction(actionId: String): RecentProjectActionInfo {
      return actions[actionId] ?: throw IllegalArgumentException("Unknown action id $actionId")
    }
  }

  fun runAction(requestAction: RecentProjectsRequest.InvokeAction) {
    try {
      val action = getAction(requestAction.actionId)
      // The request's id is passed on as the project id.
      action.execute(requestAction.id, this)
    } catch (e: Exception) {
      Logger.error(e, "Failed to execute action ${requestAction.actionId}: ${e.message}}")
    }
  }

  private fun processViewProject(projectId: String) {
    val environment = getEnvironment(projectId) ?: return
    val envId = environment.id
    // The event is processed in a coroutine, so this method returns before the environment is
    // shown.
    coroutineScope.launch {
      uiGlobalState.processEvent(
        UIEvent.GatewayShowEnvironment(
          providerId = envId.providerId.id,
          environmentId = envId.environmentId
        )
      )
    }
  }

  private fun processCollectLogs(projectId: String) {
    val environment = getEnvironment(projectId) ?: return
    // The collection job runs in the environment's scope rather than the runner's scope, so its
    // lifetime follows that environment.
    environment.environmentScope.launch {
      remoteDevLogArchiveCollector.collectAllLogs(
        environment.id,
        remoteChannelId = null,
      )
    }
  }

  /**
   * Returns null when the project is unknown, is not a RemoteProject, or no provider lists an
   * environment whose id converts to the project's environment id. Providers whose environment
   * list is null are skipped, and the first match is returned.
   */
  private fun getEnvironment(projectId: String): DevEnvironment? {
    val project =
      projectManager.state.value.get(ProjectId(projectId))
    val remoteProject =
      (project as? RemoteProject) ?: return null
    val projectEnvId = remoteProject.environmentId
    // Search the environments of every provider for the one the project belongs to
    environmentManager.providers.value.forEach { provider ->
      provider.environments.value?.forEach { environment ->
        if (environment.id.toProjectEnvironmentId() == projectEnvId) return environment
      }
    }
    return null
  }

  /**
   * Both action objects pair an execute that forwards to the runner with a toResponseAction that
   * builds the client-facing entry under the same id.
   */
  object ViewEnvironmentAction : RecentProjectActionInfo {
    override fun execute(
      projectId: String,
      runner: RecentProjectActionsRunner,
    ) {
      runner.processViewProject(projectId)
    }

    fun toResponseAction(
      i18n: I18n,
    ): RecentProjectsResponse.Action {
      return RecentProjectsResponse.Action(
        actionId = "action-view-environment",
        text = i18n.tr("View in Toolbox"),
      )
    }
  }

  object CollectLogsAction : RecentProjectActionInfo {
    override fun execute(
      projectId: String,
      runner: RecentProjectActionsRunner,
    ) {
      runner.processCollectLogs(projectId)
    }

    fun toResponseAction(
      i18n: I18n,
    ): RecentProjectsResponse.Action {
      return RecentProjectsResponse.Action(
        actionId = "action-collect-logs",
        text = i18n.tr("Collect Logs"),
      )
    }
  }

  interface RecentProjectActionInfo {
    fun execute(projectId: String, runner: RecentProjectActionsRunner)
  }
}
