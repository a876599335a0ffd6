/*
 * Turns cached remote projects into URI launch methods for environments that have a custom launch
 * provider. externalStateFlow recomputes a map from project id to one launch method each time the
 * source's detected projects change. getLaunchMethods then only looks the project up in the map it
 * is given, so it does no provider lookup of its own.
 */
package com.jetbrains.toolbox.gateway.project

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.gateway.CustomLaunchService
import com.jetbrains.toolbox.project.LaunchMethodId
import com.jetbrains.toolbox.project.LaunchMethodPriority
import com.jetbrains.toolbox.project.LaunchMethodUpdater
import com.jetbrains.toolbox.project.LaunchMethodWithPriority
import com.jetbrains.toolbox.project.Project
import com.jetbrains.toolbox.project.ProjectSource
import com.jetbrains.toolbox.project.RemoteProject
import com.jetbrains.toolbox.project.UriLaunchMethod
import com.jetbrains.toolbox.tools.model.ProjectId
import com.jetbrains.toolbox.ui.image.toImageData

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

class CustomToolLaunchMethodUpdater(
    source: CachedRemoteProjectSource,
    customLaunchService: CustomLaunchService,
    coroutineScope: CoroutineScope,
) : LaunchMethodUpdater<Map<ProjectId, LaunchMethodWithPriority>>(coroutineScope) {

    override val order: Int = 6

    override val externalStateFlow: StateFlow<Map<ProjectId, LaunchMethodWithPriority>> =
        source.state.mapState { detectedProjects ->
            detectedProjects.mapNotNull {
                // Entries that are not remote projects have no environment id and are dropped.
                val remoteProject = it.project as? RemoteProject ?: return@mapNotNull null
                // Projects in environments without a registered provider get no entry, so they end
                // up with no URI method.
                val provider =
                    customLaunchService.getProvider(remoteProject.environmentId.value) ?: return@mapNotNull null
                // The environment id string is the URI target, and the priority is OTHER with
                // value 0; if two projects share an id, toMap keeps the later one.
                remoteProject.id to LaunchMethodWithPriority(
                    UriLaunchMethod(
                        LaunchMethodId("uri"),
                        remoteProject.environmentId.value,
                        provider.name,
                        provider.icon?.toImageData()
                    ), LaunchMethodPriority(LaunchMethodPriority.Type.OTHER, 0)
                )
            }.toMap()
        }

    override suspend fun getLaunchMethods(
        project: Project,
        sources: Collection<ProjectSource>,
        externalState: Map<ProjectId, LaunchMethodWithPriority>
    ): List<LaunchMethodWithPriority> {
        if (project !is RemoteProject) {
            return emptyList()
        }
        // Yields zero or one method, with none when the map has no entry for this project id.
        return listOfNotNull(externalState[project.id])
    }
}
