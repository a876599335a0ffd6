/*
 * Recent projects screen state, split into active and closed lists; each row adds environment name
 * and icon, an active flag and its menu actions to the shared project view fields.
 */
package com.jetbrains.toolbox.viewmodel.recents

import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.platform.image.ImageData
import com.jetbrains.toolbox.tools.ProjectStatus
import com.jetbrains.toolbox.tools.model.ProjectId
import com.jetbrains.toolbox.viewmodel.projects.LaunchMethodViewState
import com.jetbrains.toolbox.viewmodel.projects.ProjectIconData
import com.jetbrains.toolbox.viewmodel.projects.ProjectViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import okio.Path

data class RecentProjectsState(val active: List<Project>, val closed: List<Project>) {
    /**
     * Computed once at construction from the read-only lists; false only when both lists are
     * empty.
     */
    val hasProjects = active.isNotEmpty() || closed.isNotEmpty()

    data class Project(
        val projectId: ProjectId,
        override val name: String,
        override val location: String,
        override val deleted: Boolean,
        val environmentName: String?,
        val environmentIcon: ImageData?,
        override val iconData: ProjectIconData,
        override val status: ProjectStatus,
        val active: Boolean,
        val actions: List<Action>,
        override val launchMethods: List<LaunchMethodViewState>,
        override val toolDescription: InstalledToolViewState.ToolDescriptionViewState?
    ) : ProjectViewState {
        // Row menu actions: reveal a path in the file manager, hide the row, or go to the
        // environment given by id and display name.
        sealed interface Action {
            data class OpenInFileManager(val path: Path) : Action
            data object Hide : Action
            data class GoToEnvironment(val id: DevEnvironmentId, val name: String) : Action
        }
    }
}
