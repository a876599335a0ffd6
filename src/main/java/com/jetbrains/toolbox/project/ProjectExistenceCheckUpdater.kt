package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.project.ProjectManager.Model
import com.jetbrains.toolbox.tools.model.ProjectId
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

/**
 * Update stage that checks if projects that point to the local filesystem exist on that filesystem.
 */
class ProjectExistenceCheckUpdater(private val fileSystem: FileSystem, private val coroutineScope: CoroutineScope): ProjectModelUpdater {
  override val order: Int = 8

  /**
   * Assigned in collect, so calling checkProject before collect throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var _model: MutableStateFlow<Model>

  override fun collect(input: StateFlow<Model>): StateFlow<Model> {
    // Seeded with the input's current value so the returned flow holds a model before any check
    // finishes.
    _model = MutableStateFlow(input.value)

    // Starts collecting in the calling thread without waiting for the scope's dispatcher.
    coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
      // Each new input model replaces the whole output, including results set by checkProject, and
      // rechecks every project.
      input.collect { model ->
        _model.value = model.copy(projects = model.projects.map { project ->
          updateSafe(project)
        }.toSet())
      }
    }

    return _model.asStateFlow()
  }

  /**
   * Checks whether a project exists on the filesystem.
   */
  fun checkProject(projectId: ProjectId) {
    // update may rerun this lambda if the value changes concurrently, so the check can run more
    // than once.
    _model.update { state ->
      state.copy(projects = state.projects.map { project ->
        if (project.id == projectId) {
          updateSafe(project)
        }
        else {
          project
        }
      }.toSet())
    }
  }

  /**
   * Checks whether a project exists on the file system and updates its [deleted] state if required.
   * Logs any exceptions and returns the project unchanged in that case.
   */
  internal fun updateSafe(project: Project): Project = try {
    update(project)
  } catch (e: Exception) {
    Logger.error(e, "Couldn't update project ${project.id}")
    project
  }

  private fun update(project: Project): Project {
    // only checked-out projects are checked
    if (project !is CheckedOutProject) {
      return project
    }

    // then, if we have a project that has a directory, we check its existence and if it changed, update the deleted property
    val exists = when (project) {
      is FileSystemProject -> safeCheckExists(project.directory)
      is FleetWorkspace -> project.paths.any { safeCheckExists(it) }
      else -> return project
    }

    // A changed project is built only when existence disagrees with the deleted flag; otherwise
    // the same instance is returned.
    return when {
      exists && project.deleted -> {
        Logger.debug("Marking previously non-existing project '${project.id}' as existing")
        project.setDeleted(false)
      }
      !exists && !project.deleted -> {
        Logger.debug("Marking project '${project.id}' as non-existing")
        project.setDeleted(true)
      }
      else -> {
        project
      }
    }
  }

  private fun safeCheckExists(path: Path): Boolean {
    return try {
      fileSystem.exists(path)
    } catch (e: IOException) {
      Logger.warn("Couldn't check existence of path $path due to error ${e.message}")
      // A failed check counts as existing, so an error never marks a project deleted.
      true // assume the path exists if the check fails
    } catch (e: Exception) {
      Logger.error(e, "Couldn't check existence of path $path")
      true // assume the path exists if the check fails
    }
  }
}
