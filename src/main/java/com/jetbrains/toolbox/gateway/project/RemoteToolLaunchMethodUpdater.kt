/*
 * Turns the remote project source's cached environments into launch-method lists keyed by project
 * ID, and serves them to remote projects. The external state flow maps every update of
 * source.projects through getProjectLaunchMethods, so the whole map is rebuilt whenever the cache
 * changes. Each project entry holds indexes into its environment's launch-method list. These
 * indexes are resolved, converted to installed or available domain methods, and ranked by their
 * position. getLaunchMethods then only looks the project up in that precomputed map.
 */
package com.jetbrains.toolbox.gateway.project

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.project.model.CachedEnvironmentDto
import com.jetbrains.toolbox.gateway.utils.DtoMappers.toLocal
import com.jetbrains.toolbox.project.LaunchMethod
import com.jetbrains.toolbox.project.LaunchMethodId
import com.jetbrains.toolbox.project.LaunchMethodPriority
import com.jetbrains.toolbox.project.LaunchMethodUpdater
import com.jetbrains.toolbox.project.LaunchMethodWithPriority
import com.jetbrains.toolbox.project.Project
import com.jetbrains.toolbox.project.ProjectSource
import com.jetbrains.toolbox.project.RemoteAvailableToolLaunchMethod
import com.jetbrains.toolbox.project.RemoteProject
import com.jetbrains.toolbox.project.RemoteToolLaunchMethod
import com.jetbrains.toolbox.project.fullRemoteProjectId
import com.jetbrains.toolbox.tools.model.ProjectId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

internal class RemoteToolLaunchMethodUpdater(
  source: RemoteProjectSource,
  coroutineScope: CoroutineScope,
) : LaunchMethodUpdater<Map<ProjectId, List<LaunchMethodWithPriority>>>(coroutineScope) {
  override val order: Int = 6

  /**
   * Recomputed in full on each emission of source.projects rather than patched per project.
   */
  override val externalStateFlow: StateFlow<Map<ProjectId, List<LaunchMethodWithPriority>>> =
    source.projects.mapState { getProjectLaunchMethods(it) }

  override suspend fun getLaunchMethods(
    project: Project,
    sources: Collection<ProjectSource>,
    externalState: Map<ProjectId, List<LaunchMethodWithPriority>>,
  ): List<LaunchMethodWithPriority> {
    // Non-remote projects, and remote projects missing from the map, both get an empty list rather
    // than null.
    if (project !is RemoteProject) {
      return emptyList<LaunchMethodWithPriority>()
    }
    return externalState[project.id] ?: emptyList<LaunchMethodWithPriority>()
  }

  /**
   * Projects refer to launch methods by index into their environment's launchMethods list, not by
   * value.
   */
  internal fun getProjectLaunchMethods(map: Map<DevEnvironmentId, CachedEnvironmentDto>): Map<ProjectId, List<LaunchMethodWithPriority>> {
    return buildMap {
      map.forEach { (environmentId, environmentDto) ->
        val projectEnvironmentId = environmentId.toProjectEnvironmentId()
        val launchMethods = environmentDto.launchMethods
        // Out-of-range indexes are dropped, but they still use up a position, so tie-breakers can
        // have gaps.
        environmentDto.projects.forEach { projectDto ->
          val methods =
            projectDto.launchMethods.mapIndexedNotNull { idx, launchMethodIdx ->
              val launchMethod = launchMethods.getOrNull(launchMethodIdx) ?: return@mapIndexedNotNull null
              // Example: project indexes [4, 9, 2] give tie-breakers 2, 1, 0, so the method at
              // index 4 ranks first.
              LaunchMethodWithPriority(
                method = launchMethod.toDomainMethod(projectEnvironmentId),
                priority =
                  LaunchMethodPriority(
                    type = LaunchMethodPriority.Type.OTHER,
                    // Earlier launch methods get a higher tie-breaker
                    tieBreaker = (projectDto.launchMethods.lastIndex - idx).toLong(),
                  ),
              )
            }
          // If two projects resolve to the same full ID, the later one replaces the earlier list.
          put(fullRemoteProjectId(projectEnvironmentId.value, projectDto.id), methods)
        }
      }
    }
  }
}

/**
 * The when is exhaustive over the two launch-method subtypes handled here.
 */
private fun CachedEnvironmentDto.LaunchMethod.toDomainMethod(projectEnvironmentId: RemoteProject.EnvironmentId): LaunchMethod {
  return when (this) {
    is CachedEnvironmentDto.InstalledToolLaunchMethod -> toInstalledDomainMethod(projectEnvironmentId)
    is CachedEnvironmentDto.AvailableToolLaunchMethod -> toAvailableDomainMethod(projectEnvironmentId)
  }
}

/**
 * The install- prefix keeps this ID apart from an installed method with the same launchMethodId in
 * the same environment.
 */
private fun CachedEnvironmentDto.AvailableToolLaunchMethod.toAvailableDomainMethod(projectEnvironmentId: RemoteProject.EnvironmentId): RemoteAvailableToolLaunchMethod {
  return RemoteAvailableToolLaunchMethod(
    id = LaunchMethodId("install-${projectEnvironmentId.value}:$launchMethodId"),
    toolId = toolId,
    name = name,
  )
}

private fun CachedEnvironmentDto.InstalledToolLaunchMethod.toInstalledDomainMethod(projectEnvironmentId: RemoteProject.EnvironmentId): RemoteToolLaunchMethod {
  return RemoteToolLaunchMethod(
    id = LaunchMethodId("${projectEnvironmentId.value}:$launchMethodId"),
    remoteChannelId = channelId.toLocal(),
    toolId = toolId,
    name = name,
    icon = icon,
  )
}
