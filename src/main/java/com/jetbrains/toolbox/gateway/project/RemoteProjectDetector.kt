/*
 * Flattens the source's map of environments to their projects into one collection of detected
 * remote projects. It is built with mapState on source.projects, so callers read it as a StateFlow
 * instead of walking the map themselves.
 */
package com.jetbrains.toolbox.gateway.project

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.project.DetectedProject
import com.jetbrains.toolbox.project.IconSet
import com.jetbrains.toolbox.project.ProjectDetector
import com.jetbrains.toolbox.project.RemoteEnvironmentProjectSource
import com.jetbrains.toolbox.project.RemoteProject
import kotlinx.coroutines.flow.StateFlow

/**
 * [RemoteProjectSource] wrapper that provides remote projects.
 */
internal class RemoteProjectDetector(
    source: RemoteProjectSource
): ProjectDetector {
    /**
     * Each project becomes a RemoteProject carrying its environment's id, the Agent source and the
     * Detected origin. Each environment's projects go into a set first, so equal entries within
     * one environment collapse, but duplicates across environments stay. For example, environments
     * holding 3 and 2 distinct projects give 5 items.
     */
    override val state: StateFlow<Collection<DetectedProject>> = source.projects.mapState { map ->
        map.entries.flatMap { (key, value) ->
            value.projects.mapTo(mutableSetOf()) { project ->
                DetectedProject(
                    project = RemoteProject(
                        environmentId = key.toProjectEnvironmentId(),
                        remoteProjectId = project.id,
                        name = project.name,
                        iconSet = IconSet(project.lightIcon, project.darkIcon),
                        lastModified = project.lastModified,
                        deleted = project.deleted,
                        location = project.location,
                        paths = project.paths,
                        source = RemoteProject.Source.Agent,
                    ),
                    source = setOf(
                        RemoteEnvironmentProjectSource.Detected
                    )
                )
            }
        }
    }
}
