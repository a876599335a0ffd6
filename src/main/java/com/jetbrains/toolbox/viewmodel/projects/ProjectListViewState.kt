/*
 * Bundles the favorite and file-system project lists, devcontainer state and the ids of projects
 * being opened into one immutable snapshot for a project list view.
 */
package com.jetbrains.toolbox.viewmodel.projects

import com.jetbrains.toolbox.project.devcontainers.DevcontainersManager
import com.jetbrains.toolbox.tools.model.ProjectId

data class ProjectListViewState(
    val favoriteProjects: List<FileSystemProjectViewState>,
    val fileSystemProjects: List<FileSystemProjectViewState>,
    val devcontainersState: DevcontainersManager.State,
    val currentlyOpening: List<ProjectId>
) {
    fun environmentViewProjects(): List<FileSystemProjectViewState> {
        return favoriteProjects + fileSystemProjects
    }

    /**
     * Only the two project lists count, so devcontainer state and opening ids never make this
     * non-empty.
     */
    fun isEmpty() = favoriteProjects.isEmpty() && fileSystemProjects.isEmpty()
    fun isNotEmpty() = !isEmpty()
}
