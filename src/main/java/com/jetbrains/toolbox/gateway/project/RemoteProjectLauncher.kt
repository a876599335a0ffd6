/*
 * Starts remote projects, choosing the path by the type of launch method. For a remote tool, it
 * finds the matching environment in the current environment lists of all providers, connects it
 * through ensureConnected if needed, then asks that environment's tool launch manager to start the
 * tool and waits for the result. URI launches get a provider for the environment from the custom
 * launch service and open that provider's URI through the URL handler. Tools that are available
 * but not installed raise ToolNotInstalledException, and any other launch method raises an error.
 */
package com.jetbrains.toolbox.gateway.project

import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.common.coroutines.flow.firstNotNull
import com.jetbrains.toolbox.gateway.CustomLaunchService
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentFeature
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.error.EnvironmentError
import com.jetbrains.toolbox.gateway.states.StandardAgentState
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.project.LaunchMethod
import com.jetbrains.toolbox.project.Project
import com.jetbrains.toolbox.project.ProjectLauncher
import com.jetbrains.toolbox.project.RemoteAvailableToolLaunchMethod
import com.jetbrains.toolbox.project.RemoteProject
import com.jetbrains.toolbox.project.RemoteToolLaunchMethod
import com.jetbrains.toolbox.project.ToolNotInstalledException
import com.jetbrains.toolbox.project.UriLaunchMethod
import org.tinylog.kotlin.Logger

class RemoteProjectLauncher(
  private val providerManager: DevEnvironmentManager,
  private val urlHandler: UrlHandler,
  private val customLaunchService: CustomLaunchService,
) : ProjectLauncher {
  override fun canLaunch(project: Project): Boolean = project is RemoteProject

  override suspend fun launch(project: Project, launchMethod: LaunchMethod) {
    // Callers are expected to check canLaunch first, since any non-remote project fails here with
    // IllegalArgumentException.
    require(project is RemoteProject) { "'${project::class.simpleName}' project is not supported." }
    when (launchMethod) {
      is RemoteToolLaunchMethod -> {
        // The lookup reads a single snapshot of providers and environments, treats a null
        // environment list as empty, and compares ids after toProjectEnvironmentId conversion. If
        // several environments match, the first one wins.
        val environment = providerManager.providers.value.asSequence()
          .flatMap { it.environments.value.orEmpty() }
          .firstOrNull { it.id.toProjectEnvironmentId() == project.environmentId }
          ?: throw RuntimeException("No environment found with id '${project.environmentId}'")
        // Connecting comes first so the tool is only launched on an environment that was already
        // Connected or has just been connected through its Connectable feature.
        ensureConnected(environment)
        // firstNotNull suspends until the environment exposes raw interfaces. A project with no
        // paths passes a null path, and await suspends until the remote launch completes.
        environment.rawInterfaces.firstNotNull().toolLaunchManager.launchTool(launchMethod.remoteChannelId, launchMethod.toolId.value, project.paths.firstOrNull()).await()
      }

      is RemoteAvailableToolLaunchMethod -> throw ToolNotInstalledException(launchMethod.name)
      is UriLaunchMethod -> {
        val provider = customLaunchService.getProvider(launchMethod.environmentId)
        // A missing provider or a null URI fails with IllegalStateException before the URL handler
        // is called.
        checkNotNull(provider) { "No provider found for environment id '${launchMethod.environmentId}'" }

        val uri = provider.getUri()
        checkNotNull(uri) { "No uri for environment'${launchMethod.environmentId}'" }

        urlHandler.openUri(uri)
      }

      else -> error("'${launchMethod::class.simpleName}' launch method is not supported.")
    }
  }

  /**
   * Returns at once if the agent is already Connected or the environment has no Connectable
   * feature. Otherwise it connects and throws if connect returns false or the agent ends up in
   * Error.
   */
  private suspend fun ensureConnected(environment: DevEnvironment) {
    if (environment.agentState.value == StandardAgentState.Connected) return

    // Environments without a connectable feature are left as they are
    val connectableFeature = environment.getFeatures().filterIsInstance<DevEnvironmentFeature.Connectable>().firstOrNull() ?: return
    Logger.info("Found that environment: ${environment.id} is disconnected. Trying to connect before starting the project")

    val isConnected = connectableFeature.connect()
    if (!isConnected) {
      Logger.warn { "The connection attempt failed by timeout for env: ${environment.id}" }
      throw RuntimeException("Cannot start environment within the timeout period. Please wait until the environment starts and then reopen the project.")
    }

    // connect can return true while the agent is left in the Error state, so the state is checked
    // again after connecting.
    if (environment.agentState.value == StandardAgentState.Error) {
      throw getEnvironmentError(environment)
        ?: RuntimeException("Cannot start environment. Please check the environment logs for details.")
    }
  }

  /**
   * Returns the error only when the description is in the Error state and holds an
   * EnvironmentError. In every other case it returns null, and the caller falls back to a generic
   * message.
   */
  private fun getEnvironmentError(environment: DevEnvironment): EnvironmentError? {
    val currentDescription = environment.descriptionState.value
    return if (currentDescription is EnvironmentDescription.Error) currentDescription.error as? EnvironmentError
    else null
  }
}
