/*
 * Adds Git repositories to the project model. For each folder project that is not deleted, it
 * walks up to the nearest directory holding a .git folder, reads the origin URL from .git/config
 * and records a GitRepository for it. The folder gets a HasVcsRoot link to the repository. The
 * repository gets an IsVcsRoot link back only when the folder is the checkout root itself. collect
 * derives the model again each time the incoming state changes.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.tools.model.ProjectId
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

/**
 * Finds the Git repository that each folder project lies in (its `origin` remote) and lists the
 * repository as a project too, linked with the folders checked out from it.
 */
class VcsRootModelUpdater(private val fileSystem: FileSystem, private val coroutineScope: CoroutineScope) : ProjectModelUpdater {
  override val order: Int = 1

  /**
   * Eager sharing starts from the incoming model as it is, so state.value lacks the repositories
   * until the first mapped value arrives.
   */
  override fun collect(state: StateFlow<ProjectManager.Model>): StateFlow<ProjectManager.Model> =
    state.map { update(it) }.stateIn(coroutineScope, SharingStarted.Eagerly, state.value)

  private fun update(model: ProjectManager.Model): ProjectManager.Model {
    val repositories = mutableSetOf<VcsRepository>()
    // The existing links are copied into mutable sets, so the links added here merge with those
    // from earlier updaters instead of replacing them.
    val links = model.linkedProjects.mapValues { it.value.toMutableSet() }.toMutableMap()
    model.projects.filterIsInstance<FileSystemProject>().filter { !it.deleted }.forEach { project ->
      val (root, url) = findOrigin(project.directory) ?: return@forEach
      val repository = GitRepository(url)
      repositories += repository
      links.getOrPut(project.id) { mutableSetOf() } += LinkedProject.HasVcsRoot(repository.id)
      // A subfolder of a checkout gets only the one-way HasVcsRoot link.
      if (root == project.directory) links.getOrPut(repository.id) { mutableSetOf() } += LinkedProject.IsVcsRoot(project.id)
    }
    // A repository whose id is already in the model is not appended a second time.
    val known = model.projects.map { it.id }.toSet()
    return model.copy(
      projects = model.projects + repositories.filter { it.id !in known },
      linkedProjects = links,
    )
  }

  /**
   * The nearest folder from [directory] upwards that holds `.git`, and the URL of its `origin`.
   */
  private fun findOrigin(directory: Path): Pair<Path, URI>? = try {
    // The walk goes parent by parent and ends at the filesystem root, whose parent is null. When
    // no level has .git, the result is null.
    generateSequence(directory) { it.parent }
      .firstOrNull { fileSystem.metadataOrNull(it / ".git")?.isDirectory == true }
      ?.let { root -> originUrl(root / ".git" / "config")?.let { root to it } }
  } catch (e: Exception) {
    // An IO or parsing failure leaves this folder without a repository instead of failing the
    // whole model update.
    Logger.warn(e, "Couldn't find the repository of $directory")
    null
  }

  private fun originUrl(config: Path): URI? {
    if (!fileSystem.exists(config)) return null
    var inOrigin = false
    fileSystem.read(config) {
      while (true) {
        val line = readUtf8Line()?.trim() ?: break
        // Every section header resets the flag. Spaces are removed first, so [remote "origin"]
        // matches however it is spaced.
        if (line.startsWith("[")) inOrigin = line.replace(" ", "") == "[remote\"origin\"]"
        else if (inOrigin && line.startsWith("url")) {
          // The first url line of the origin section decides the result. A value that URI cannot
          // parse gives null without looking at later lines.
          val url = line.substringAfter("=").trim()
          return runCatching { URI(url) }.getOrNull()
        }
      }
    }
    return null
  }
}
