package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.tools.model.ProjectId
import kotlinx.coroutines.flow.StateFlow

/**
 * Wraps this manager so its state lists only projects matching the predicate; every other model
 * field passes through unchanged.
 */
fun ProjectManager.filteredBy(predicate: (Project) -> Boolean): ProjectManager = object : ProjectManager {
    override val state: StateFlow<ProjectManager.Model> = this@filteredBy.state.mapState { model ->
        model.copy(projects = model.projects.filter(predicate))
    }

    // Launch is forwarded as is; the predicate is not checked here.
    override suspend fun launch(project: Project, launchMethod: LaunchMethod) = this@filteredBy.launch(project, launchMethod)
}

/**
 * Returns null when the project has no launch methods.
 */
fun ProjectManager.Model.preferredLaunchMethod(projectId: ProjectId): LaunchMethod? =
    sortedLaunchMethods(projectId).firstOrNull()
