package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.tools.model.ProjectId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import org.tinylog.kotlin.Logger

/**
 * Think of a use case where a set of infrastructure units is combined with a set of launch methods.
 * It means: for each pair of (infrastructure unit, launch method) create a project model that
 * when selected triggers the launching of the launch method on the infrastructure unit.
 *
 * This abstract class covers the common implementation.
 */
abstract class LaunchMethodUpdater<ExternalState>(protected val coroutineScope: CoroutineScope): ProjectModelUpdater {
  /**
   * Returns a StateFlow for an external state that doesn't include data about projects and launch methods.
   */
  protected abstract val externalStateFlow: StateFlow<ExternalState>

  /**
   * Given a project with launch methods, the implementation must return launch methods, which must be added to the project.
   * All the returned launch methods must have links to the given project.
   */
  protected abstract suspend fun getLaunchMethods(
    project: Project,
    sources: Collection<ProjectSource>,
    externalState: ExternalState
  ): List<LaunchMethodWithPriority>

  /**
   * Until combine first emits, subscribers see the input model without added launch methods.
   * Eagerly starts collecting at once, not on first subscriber.
   */
  final override fun collect(input: StateFlow<ProjectManager.Model>): StateFlow<ProjectManager.Model> =
    combine(input, externalStateFlow) { model, externalState ->
      try {
        update(model, externalState)
      } catch (e: Exception) {
        Logger.error(e, "Couldn't update project model")
        // A failure in any project's update emits the unchanged input model, so none of this
        // state's launch methods are added, but the flow keeps running.
        model
      }
    }.stateIn(coroutineScope, SharingStarted.Eagerly, initialValue = input.value)

  /**
   * Adds launch methods that match the given infrastructure state to the project model.
   */
  private suspend fun update(model: ProjectManager.Model, externalState: ExternalState): ProjectManager.Model {
    // Working on copies leaves the input model unchanged; existing launch methods are kept and
    // only added to.
    val updatedLaunchMethods = model.launchMethods.toMutableSet()
    val updatedLaunchMethodsForProjects = model.launchMethodsForProjects.toMutableMap()

    for (project in model.projects) {
      val id = project.id
      // A project with no sources entry is passed an empty set.
      val launchMethods = getLaunchMethods(project, model.sources[id] ?: emptySet(), externalState)

      // An empty result leaves the project's previous entry untouched.
      if (launchMethods.isNotEmpty()) {
        updatedLaunchMethods.addAll(launchMethods.map { it.method })
        // prevValue is null when the project had no entry yet.
        updatedLaunchMethodsForProjects.compute(id) { projectId, prevValue ->
          updateLaunchMethodsForProject(launchMethods, projectId, prevValue)
        }
      }
    }

    return model.copy(
      launchMethods = updatedLaunchMethods,
      launchMethodsForProjects = updatedLaunchMethodsForProjects,
    )
  }
}

/**
 * The project's launch methods with [launchMethods] added; a method already there keeps the higher
 * of its two priorities.
 */
internal fun updateLaunchMethodsForProject(
  launchMethods: List<LaunchMethodWithPriority>,
  projectId: ProjectId,
  prevValue: Map<LaunchMethodId, LaunchMethodPriority>?,
): Map<LaunchMethodId, LaunchMethodPriority> {
  val updated = prevValue.orEmpty().toMutableMap()
  launchMethods.forEach { (method, priority) -> updated[method.id] = priority maxOf updated[method.id] }
  return updated
}
