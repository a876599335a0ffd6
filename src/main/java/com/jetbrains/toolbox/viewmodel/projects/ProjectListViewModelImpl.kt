/*
 * Builds the project list state for one development environment from five state sources: the
 * project model, the settings, remote project statuses, devcontainer state and the projects
 * currently opening. Each project kept is turned into a FileSystemProjectViewState by viewState,
 * and the rows are then split by their favourite flag into two lists. markFavorite and markHidden
 * both write through settingsManager.updateSettings, the same manager whose settings state feeds
 * the list. Log collection and safe launching are delegated to the injected objects, and a
 * top-level helper turns a ToolDescription into a tool view state.
 */
package com.jetbrains.toolbox.viewmodel.projects

import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.project.RemoteProjectStatusAggregator
import com.jetbrains.toolbox.gateway.tool.ToolStateAggregator
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.project.FileSystemProject
import com.jetbrains.toolbox.project.IconSet
import com.jetbrains.toolbox.project.Project
import com.jetbrains.toolbox.project.ProjectLogCollector
import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.project.RemoteProject
import com.jetbrains.toolbox.project.devcontainers.DevcontainersManager
import com.jetbrains.toolbox.settings.ProjectSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.ProjectStatus
import com.jetbrains.toolbox.tools.model.ProjectId
import com.jetbrains.toolbox.util.getPresentablePath
import kotlinx.coroutines.CoroutineScope
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.impl.release
import com.jetbrains.toolbox.viewmodel.tools.impl.toContentMode
import kotlinx.coroutines.flow.StateFlow

/**
 * Fills only content mode and version. The tooltip stays empty, there is no notice and no what's
 * new, and local counterpart status is NotNeeded.
 */
internal fun ToolDescription.toViewState(i18n: StateFlow<I18n>) =
  InstalledToolViewState.ToolDescriptionViewState(
    mode = toContentMode(i18n),
    tooltipText = "",
    version = release().getFormattedVersion(false),
    notice = null,
    whatsNew = null,
    localCounterpartStatus = InstalledToolViewState.LocalCounterpartStatus.NotNeeded
  )

/**
 * The Projects tab: the folder projects of one environment, favourites first, with the ones the
 * user hid left out. Favourites and hidden projects are kept in the settings.
 */
class ProjectListViewModelImpl(
  private val devEnvironmentId: DevEnvironmentId,
  private val projectManager: ProjectManager,
  private val toolManager: ToolManager,
  private val toolStateAggregator: ToolStateAggregator,
  private val remoteProjectStatusAggregator: RemoteProjectStatusAggregator,
  private val settingsManager: SettingsManager,
  coroutineScope: CoroutineScope,
  projectLogCollector: ProjectLogCollector,
  private val devcontainersManager: DevcontainersManager,
  private val safeProjectLauncher: SafeProjectLauncher,
  private val i18nStateFlow: StateFlow<I18n>,
  private val isLocal: Boolean,
) : ProjectListViewModel, ProjectLogCollector by projectLogCollector, SafeProjectLauncher by safeProjectLauncher {
  // Steps in order: keep file system projects, and remote ones only for a non-local environment;
  // drop any project whose settings mark it hidden from Projects, while a project with no settings
  // entry stays; sort newest first by lastModified; then build the rows. The cast to RemoteProject
  // in the sort cannot fail because the first filter leaves only those two kinds. Favourite is
  // true only when the stored flag is true, so a missing entry counts as not favourite.
  override val state: StateFlow<ProjectListViewState> = combineStates(
    projectManager.state,
    settingsManager.settings,
    remoteProjectStatusAggregator.statusPerProject,
    devcontainersManager.state,
    safeProjectLauncher.currentlyOpening,
  ) { model, settings, statuses, devcontainers, opening ->
    // An environment's list also shows the projects that its agent reports.
    val projects = model.projects.filter { it is FileSystemProject || (!isLocal && it is RemoteProject) }
      .filter { settings.projects[it.id.value]?.hidden?.containsKey(ProjectSettings.HiddenFrom.Projects) != true }
      .sortedByDescending { (it as? FileSystemProject)?.lastModified ?: (it as RemoteProject).lastModified }
      .map { viewState(it, model, statuses, settings.projects[it.id.value]?.favorite == true) }
    // filter keeps order, so both lists stay newest first. Example: A favourite modified at 3, B
    // not favourite at 5 and C favourite at 1 sort to B, A, C, giving favourites A, C and the
    // other list B. The second list also holds remote projects whenever they are kept.
    ProjectListViewState(
      favoriteProjects = projects.filter { it.favorite },
      fileSystemProjects = projects.filter { !it.favorite },
      devcontainersState = devcontainers,
      currentlyOpening = opening,
    )
  }

  // Builds one row; the favourite flag arrives already resolved from settings by the caller.
  private fun viewState(
    project: Project,
    model: ProjectManager.Model,
    statuses: Map<ProjectId, ProjectStatus?>,
    favorite: Boolean,
  ): FileSystemProjectViewState {
    // A file project shows its path through getPresentablePath; any other project reaching here is
    // a remote one and shows its location string as is.
    val location = if (project is FileSystemProject) getPresentablePath(project.path) else (project as RemoteProject).location
    // An empty icon set counts as no icon, which selects the avatar below, seeded by the project
    // name and the location.
    val icon = project.iconSet.takeIf { it != IconSet.EMPTY }
    // A status missing from the map, or mapped to null, shows as UNKNOWN. Only file projects get
    // OpenInFileManager on their directory; listOfNotNull drops it for remote ones, while
    // CollectLogs and Hide are always offered. Launch methods keep the model's sorted order and
    // drop any that toViewState maps to null.
    return FileSystemProjectViewState(
      projectId = project.id,
      name = project.name,
      location = location,
      deleted = project.deleted,
      status = statuses[project.id] ?: ProjectStatus.UNKNOWN,
      iconData = if (icon != null) ProjectImageIconData(icon) else ProjectAvatarIconData(project.name, location),
      favorite = favorite,
      actions = listOfNotNull((project as? FileSystemProject)?.let { ProjectAction.OpenInFileManager(it.directory) }, ProjectAction.CollectLogs, ProjectAction.Hide),
      launchMethods = model.sortedLaunchMethods(project.id).mapNotNull { it.toViewState(toolManager) },
      toolDescription = null,
    )
  }

  override fun markFavorite(projectId: ProjectId, favorite: Boolean) {
    settingsManager.updateSettings { settings ->
      val project = settings.projects[projectId.value] ?: ProjectSettings()
      // A project without a settings entry starts from a default ProjectSettings; adding the pair
      // replaces any earlier entry under the same key, so repeated calls leave a single entry.
      settings.copy(projects = settings.projects + (projectId.value to project.copy(favorite = favorite)))
    }
  }

  // Writes the HiddenFrom.Projects key, the one the list filter checks, so a project hidden here
  // drops out of both lists once the settings state carries the change.
  override fun markHidden(projectId: ProjectId, hidden: Boolean) {
    settingsManager.updateSettings { it.markProjectHidden(projectId.value, hidden, ProjectSettings.HiddenFrom.Projects) }
  }
}
