/*
 * Declares where the UI gets project view models: the local project list, a nullable list for one
 * remote dev environment, and recent projects tied to a caller's scope.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import com.jetbrains.toolbox.viewmodel.recents.RecentsViewModel
import kotlinx.coroutines.CoroutineScope

interface ProjectViewManager {
    fun localProjectList(): ProjectListViewModel

    fun remoteProjectList(id: DevEnvironmentId): ProjectListViewModel?

    fun recentProjects(scope: CoroutineScope): RecentsViewModel
}
