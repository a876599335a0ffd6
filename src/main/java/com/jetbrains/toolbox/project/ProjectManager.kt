package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.tools.model.ProjectId
import kotlinx.coroutines.flow.StateFlow

/**
 * An object that manages projects, and the methods by which they can be launched.
 */
interface ProjectManager {
  data class Model(
    val projects: Collection<Project>,
    val launchMethods: Collection<LaunchMethod>,
    /**
     * A map from [ProjectId]s to a map of [LaunchMethodId]s to [LaunchMethodPriority]s.
     */
    val launchMethodsForProjects: Map<ProjectId, Map<LaunchMethodId, LaunchMethodPriority>>,
    val linkedProjects: Map<ProjectId, Collection<LinkedProject>>,
    /**
     * Sources that are associated with each project.
     */
    val sources: Map<ProjectId, Collection<ProjectSource>>
  ) {
    /**
     * Linear search; with duplicate ids, the first match in iteration order wins.
     */
    operator fun get(id: ProjectId): Project? {
      return projects.find { it.id == id }
    }

    operator fun get(id: LaunchMethodId): LaunchMethod? {
      return launchMethods.find { it.id == id }
    }

    /**
     * Highest priority first. Ids missing from launchMethods are dropped, and an unknown project
     * gives an empty list.
     */
    fun sortedLaunchMethods(projectId: ProjectId): List<LaunchMethod> {
      return launchMethodsForProjects[projectId]
        ?.entries
        ?.sortedByDescending { it.value }
        ?.mapNotNull { get(it.key) }
        ?: emptyList()
    }
  }

  val state: StateFlow<Model>

  /**
   * Launches the project.
   *
   * @param project the project to be launched.
   * @param method the method the project should be launched with.
   */
  suspend fun launch(project: Project, method: LaunchMethod)
}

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
