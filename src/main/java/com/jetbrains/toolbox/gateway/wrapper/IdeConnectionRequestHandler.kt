/*
 * Opens an IDE inside a dev environment on request. Each request is registered once under a mutex,
 * then handled in a background coroutine. That coroutine waits for the environment's raw
 * interfaces, turns the version hint into a list of installed tools, and launches one. If there is
 * a project path hint and the tool count is not exactly one, it waits on the project manager's
 * state for a remote project at that path, reached through one of those tools' channels. Otherwise
 * it launches the single matching tool directly. A request stays registered until its coroutine
 * ends, so equal requests arriving meanwhile are skipped.
 */
package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.common.coroutines.flow.firstNotNull
import com.jetbrains.toolbox.common.coroutines.flow.flatMapState
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.RawInterfaces
import com.jetbrains.toolbox.gateway.tools.ToolHintParser
import com.jetbrains.toolbox.gateway.utils.DevEnvironmentManagerExtensions
import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.project.RemoteProject
import com.jetbrains.toolbox.project.RemoteToolLaunchMethod
import com.jetbrains.toolbox.tools.model.ChannelId
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger

class IdeConnectionRequestHandler(
  private val hintParser: ToolHintParser,
  private val devEnvironmentManager: DevEnvironmentManager,
  private val projectManagerForEnvironment: (DevEnvironmentId) -> ProjectManager,
  private val coroutineScope: CoroutineScope
) {

  /**
   * Requests whose coroutine is still running. Duplicates are decided by IdeConnectionRequest
   * equality. Entries are removed in the finally block.
   */
  private val registeredRequests = ConcurrentHashMap.newKeySet<IdeConnectionRequest>()
  /**
   * Makes the contains check and the add one atomic step, so two concurrent calls with equal
   * requests cannot both register.
   */
  private val mutex = Mutex()

  /**
   * Suspends until the environment state holds non-null raw interfaces. A missing environment maps
   * to a flow of null, so this keeps waiting rather than failing.
   */
  private suspend fun getRawInterfaces(environmentId: DevEnvironmentId): RawInterfaces = with(DevEnvironmentManagerExtensions) { devEnvironmentManager.environmentState(environmentId) }
    .flatMapState { it?.rawInterfaces ?: SingleStateFlow(null) }.firstNotNull()

  suspend fun registerIdeConnectionRequest(ideConnectionRequest: IdeConnectionRequest) {
    mutex.withLock {
      if (registeredRequests.contains(ideConnectionRequest)) {
        Logger.info("Skipping the IDE connection request $ideConnectionRequest because it's already registered")
        return
      }
      Logger.info("Registered a request to connect to the IDE. env_id: ${ideConnectionRequest.environmentId}, ")

      registeredRequests.add(ideConnectionRequest)
    }

    coroutineScope.launch {
      try {
        val rawInterfaces = getRawInterfaces(ideConnectionRequest.environmentId)

        // Falls back to the "*" rule when there is no hint or when parse returns null for it.
        val rules = ideConnectionRequest.ideVersionHint?.let { hintParser.parse(it) ?: hintParser.parse("*") } ?: hintParser.parse("*")
        val tools = rawInterfaces.remoteIdeaToolBuildQuery.findInstalledTools(rules)
        if (tools.isEmpty()) {
          Logger.error("${logPrefix(ideConnectionRequest)}tool not found")
          return@launch
        }
        // Needed in both branches to map tool descriptors to their installed channel ids.
        val toolStateManager = rawInterfaces.getToolStateManager(coroutineScope)
        if (ideConnectionRequest.projectPathHint != null && tools.size != 1) {

          // Only tools whose installed state currently has a value contribute a channel id. The
          // others are silently skipped.
          val channelIds = mutableListOf<ChannelId>()
          tools.forEach { descriptor ->
            val installedTool = toolStateManager.getInstalledTool(descriptor.type, descriptor.versionName, descriptor.buildNumber)

            installedTool.value?.let { channelIds.add(it.first) }
          }

          val projectManager = projectManagerForEnvironment(ideConnectionRequest.environmentId)

          // Waits until a remote project matches the path hint, then launches it once
          projectManager.state.first { model ->

            val sortedRemoteProjects = model.projects
              .filterIsInstance<RemoteProject>()
              .flatMap { remoteProject -> model.sortedLaunchMethods(remoteProject.id).map { remoteProject to it } }

            // Pairs each remote project with its sorted launch methods, keeping only projects that
            // list a path exactly equal to the hint.
            val matchedByPathAndChannels = sortedRemoteProjects.filter { (project, _) -> project.paths.any { it == ideConnectionRequest.projectPathHint } }
            if (matchedByPathAndChannels.isEmpty()) {
              Logger.info("No projects match hint: ${ideConnectionRequest.projectPathHint}. Waiting...")
              // Returning false keeps first collecting, so the check reruns on each new project
              // manager state.
              return@first false
            }
            // After dropping pairs with the same launch method and first path, exactly one pair
            // must use a channel of the matched tools. Zero or several such pairs give null.
            val firstProjectByHint = matchedByPathAndChannels.distinctBy { (it.second to it.first.paths.firstOrNull()) }.singleOrNull { (_, method) -> channelIds.contains((method as? RemoteToolLaunchMethod)?.remoteChannelId) }

            // In the null case nothing is launched, but the lambda still returns true, so the wait
            // ends.
            if (firstProjectByHint == null) {
              Logger.error("${logPrefix(ideConnectionRequest)}more than one project matches the hint:\n${matchedByPathAndChannels.flatMap { it.first.paths }.joinToString(", ") { it }}")
            } else {
              Logger.info { "Auto-launching tool ${firstProjectByHint.second.id} for environment ${firstProjectByHint.first.name}" }
              try {
                projectManager.launch(firstProjectByHint.first, firstProjectByHint.second)
              } catch (e: Exception) {
                Logger.warn(e, "Auto-launching tool ${firstProjectByHint.second.id} for environment ${firstProjectByHint.first.name} failed")
              }
            }
            // Ending first here means each request triggers at most one launch attempt through
            // this path.
            true
          }
        } else {
          Logger.debug("No project path specified or only one tool matches the query. Trying to launch the tool directly")
          // Several matching tools make singleOrNull return null, which reaches the run block
          // below that lists them.
          tools.singleOrNull()?.let {
            val installedTool = toolStateManager.getInstalledTool(it.type, it.versionName, it.buildNumber).value
            if (installedTool != null) {
              val channelId = installedTool.first
              val toolLaunchManager = rawInterfaces.toolLaunchManager
              Logger.info("Auto-launching tool ${it.productCode}-${it.buildNumber} with project path ${ideConnectionRequest.projectPathHint ?: "<no project path specified>"}")
              try {
                // The project path may be null, in which case the tool is launched without a
                // project.
                toolLaunchManager.launchTool(channelId, it.type.value, ideConnectionRequest.projectPathHint)
              } catch (e: Exception) {
                Logger.warn(e, "Auto-launching tool ${it.productCode}-${it.buildNumber} failed")
              }
            } else {
              Logger.error("Failed to launch IDE in environment: ${ideConnectionRequest.environmentId}, ${logPrefix(ideConnectionRequest)}tool not found")

            }
          } ?: run {
            Logger.error("${logPrefix(ideConnectionRequest)}more than one tool matching rules:\n${tools.joinToString("\n") { " -${it.productCode}-${it.buildNumber}" }}")
          }
        }
      } finally {
        // Runs on success, early return, exception or cancellation, so an equal request can be
        // registered again afterwards.
        registeredRequests.remove(ideConnectionRequest)
      }
    }
  }

  /**
   * Ends with "Reason: " so each error message can append its specific cause directly.
   */
  private fun logPrefix(ideConnectionRequest: IdeConnectionRequest) = "Failed to launch IDE in environment: ${ideConnectionRequest.environmentId}, ideHint: ${ideConnectionRequest.ideVersionHint}, projectHint: ${ideConnectionRequest.projectPathHint}. Reason: "
}
