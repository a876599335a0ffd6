/*
 * Contract for launching projects: callers watch which project ids are opening, may pin a launch
 * method per project, and get a sealed Result naming the outcome of a default launch.
 */
package com.jetbrains.toolbox.viewmodel.projects

import com.jetbrains.toolbox.project.LaunchMethodId

import com.jetbrains.toolbox.tools.model.ProjectId
import kotlinx.coroutines.flow.StateFlow

interface SafeProjectLauncher {
    val currentlyOpening: StateFlow<List<ProjectId>>
    fun setCustomLaunchMethod(projectId: ProjectId, launchMethodId: LaunchMethodId)
    suspend fun launchProjectWithDefaultMethod(projectId: ProjectId): Result

    sealed interface Result {
        data object Success : Result
        data object NoProject : Result
        data object NoLaunchMethod : Result
        data object ToolNotInstalled : Result
        data object Error : Result
        /**
         * The only outcome carrying data, so the caller can report which path is missing.
         */
        data class PathDoesNotExist(val projectId: ProjectId, val path: String) : Result
    }
}
