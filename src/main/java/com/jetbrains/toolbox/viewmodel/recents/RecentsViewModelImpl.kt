/*
 * Builds the Recents screen state for checked-out projects by merging the project model, remote
 * project statuses, tool descriptions, the Recents hidden-project settings and a live map of dev
 * environments into one StateFlow, split into active and closed lists. The environment map is
 * first filled from the providers' current values and is then kept current by nested collectors on
 * the UI scope. The same viewState mapping produces both the initial default value and every later
 * combination. Hiding, launching and custom launch-method changes are passed on to the settings
 * manager and the project launcher.
 */
package com.jetbrains.toolbox.viewmodel.recents

import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.common.coroutines.flow.createFromSuspending
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.project.RemoteProjectStatusAggregator
import com.jetbrains.toolbox.gateway.project.toProjectEnvironmentId
import com.jetbrains.toolbox.gateway.tool.ToolStateAggregator
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.image.ImageData
import com.jetbrains.toolbox.project.AvailableToolInstallAndOpenProject
import com.jetbrains.toolbox.project.CheckedOutProject
import com.jetbrains.toolbox.project.FileSystemProject
import com.jetbrains.toolbox.project.FleetWorkspace
import com.jetbrains.toolbox.project.IconSet
import com.jetbrains.toolbox.project.LaunchMethodId
import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.project.RemoteAvailableToolLaunchMethod
import com.jetbrains.toolbox.project.RemoteProject
import com.jetbrains.toolbox.project.RemoteToolLaunchMethod
import com.jetbrains.toolbox.project.preferredLaunchMethod
import com.jetbrains.toolbox.settings.ProjectSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.ProjectStatus
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ProjectId
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.util.getPresentablePath
import com.jetbrains.toolbox.viewmodel.projects.ProjectAvatarIconData
import com.jetbrains.toolbox.viewmodel.projects.ProjectImageIconData
import com.jetbrains.toolbox.viewmodel.projects.SafeProjectLauncher
import com.jetbrains.toolbox.viewmodel.projects.toViewState
import com.jetbrains.toolbox.viewmodel.recents.RecentProjectsState.Project

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.datetime.Instant

class RecentsViewModelImpl(
    private val projectManager: ProjectManager,
    private val safeProjectLauncher: SafeProjectLauncher,
    private val settingsManager: SettingsManager,
    private val toolManager: ToolManager,
    private val toolStateAggregator: ToolStateAggregator,
    private val i18n: I18n,
    coroutineScope: CoroutineScope,
    uiCoroutineScope: CoroutineScope,
    private val devEnvironmentManager: DevEnvironmentManager,
    remoteStatusAggregator: RemoteProjectStatusAggregator,
) : RecentsViewModel {
    /**
     * Maps a project id string to the instant it was hidden from Recents, and is recomputed
     * whenever the settings change.
     */
    private val hiddenProjects = settingsManager.settings.mapState {
        it.getHiddenProjects(ProjectSettings.HiddenFrom.Recents)
    }

    /**
     * Pairs the gateway environment id with its provider's icon and the environment's current
     * display name; the map below keys it by the project-side environment id.
     */
    data class Environment(val id: DevEnvironmentId, val icon: ImageData?, val name: String)

    /**
     * Filled from the providers' current values, so the first state already shows environment
     * names; a provider whose environments value is null adds no entries.
     */
    private val environments: MutableStateFlow<Map<RemoteProject.EnvironmentId, Environment>> =
        MutableStateFlow(
            buildMap {
                devEnvironmentManager.providers.value.forEach { provider ->
                    provider.environments.value?.forEach { env ->
                        put(
                            env.id.toProjectEnvironmentId(),
                            Environment(env.id, provider.icon, env.name.value)
                        )
                    }
                }
            }
        )

    init {
        // Keeps the environment names in sync with their providers
        uiCoroutineScope.launch {
            // collectLatest cancels the child launches when the provider list changes, which stops
            // the collectors started for the previous list.
            devEnvironmentManager.providers.collectLatest { providers ->
                providers.forEach { provider ->
                    launch {
                        // A null environment list is skipped, which leaves the entries already in
                        // the map untouched.
                        provider.environments.collectLatest { environments ->
                            environments ?: return@collectLatest

                            environments.forEach { environment ->
                                val environmentId = environment.id.toProjectEnvironmentId()

                                launch {
                                    // Each name emission replaces the entry for this environment
                                    // id with a new Environment carrying that name.
                                    environment.name.collectLatest { name ->
                                        this@RecentsViewModelImpl.environments.update {
                                            it + (environmentId to Environment(environment.id, provider.icon, name))
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The default value uses empty status and tool maps, so until the combined flow emits, every
     * project shows UNKNOWN status and no tool description.
     */
    override val state: StateFlow<RecentProjectsState> = coroutineScope.createFromSuspending(
        defaultValue = viewState(
            projectManager.state.value,
            emptyMap(),
            emptyMap(),
            hiddenProjects.value,
            environments.value
        )
    ) {
        // An emission from any of the five sources recomputes the whole state through viewState.
        combineStates(
            projectManager.state,
            remoteStatusAggregator.statusPerProject,
            toolStateAggregator.getTools(),
            hiddenProjects,
            environments,
            ::viewState
        )
    }

    private fun viewState(
        projectModel: ProjectManager.Model,
        statusPerProject: Map<ProjectId, ProjectStatus?>,
        toolDescriptions: Map<Pair<DevEnvironmentId, ChannelId>, ToolDescription>,
        hidden: Map<String, Instant>,
        environments: Map<RemoteProject.EnvironmentId, Environment>,
    ): RecentProjectsState {
        // Only checked-out projects are shown, newest first; both the active and closed lists keep
        // this order, because filter preserves it.
        val projects =
            projectModel.projects
                .filterIsInstance<CheckedOutProject>()
                .sortedByDescending { it.lastModified }
                .mapNotNull { project ->
                    // A project stays hidden until it is modified after being hidden
                    val hiddenAt = hidden[project.id.value]
                    // Example: a project hidden at 10:00 and last modified at 09:00 is skipped,
                    // while one modified at 10:05 reappears; equal times stay hidden.
                    if (hiddenAt != null && hiddenAt >= project.lastModified) {
                        return@mapNotNull null
                    }

                    // A remote project whose environment is not in the map gets no environment
                    // name or icon, and its tools are looked up as Local.
                    val environment = if (project is RemoteProject) environments[project.environmentId] else null
                    val environmentId = environment?.id ?: DevEnvironmentId.Local

                    // Fleet workspace paths are joined with the default ", " separator.
                    val location = when (project) {
                        is FileSystemProject -> getPresentablePath(project.path)
                        is RemoteProject -> project.location
                        is FleetWorkspace -> project.paths.joinToString()
                    }

                    val launchMethods = projectModel.sortedLaunchMethods(project.id)

                    // Actions follow a fixed order: open in file manager, go to environment, then
                    // Hide, which is always added.
                    val actions = buildList {
                        if (project is FileSystemProject) {
                            // OpenInFileManager is only offered when the project has a non-null
                            // directory.
                            project.directory?.let { add(Project.Action.OpenInFileManager(it)) }
                        }

                        if (environment != null) {
                            add(Project.Action.GoToEnvironment(environment.id, environment.name))
                        }

                        add(Project.Action.Hide)
                    }

                    // A missing or null status is treated as UNKNOWN, and the project counts as
                    // active or closed according to that status.
                    val status = statusPerProject[project.id] ?: ProjectStatus.UNKNOWN

                    // An EMPTY icon set falls back to an avatar built from the project name, with
                    // the location as seed.
                    val icon = project.iconSet.takeIf { it != IconSet.EMPTY }
                    val iconData = if (icon != null) ProjectImageIconData(icon)
                    else ProjectAvatarIconData(
                        name = project.name,
                        avatarSeed = location,
                    )

                    // toolDescription is taken from the preferred launch method. For both
                    // "available tool" method types, the descriptions are narrowed to the
                    // project's environment and indexed by toolId; if several share a toolId,
                    // associateBy keeps the last one.
                    Project(
                        projectId = project.id,
                        name = project.name,
                        location = location,
                        deleted = project.deleted,
                        environmentName = environment?.name,
                        environmentIcon = environment?.icon,
                        iconData = iconData,
                        status = status,
                        active = status.active,
                        actions = actions,
                        launchMethods = launchMethods.mapNotNull { it.toViewState(toolManager = toolManager) },
                        toolDescription = projectModel.preferredLaunchMethod(project.id)?.let { launchMethod ->
                            when (launchMethod) {
                                is AvailableToolInstallAndOpenProject -> toolDescriptions
                                    .filterKeys { it.first == environmentId }
                                    .values
                                    .associateBy { it.toolId }[launchMethod.toolId]

                                is RemoteToolLaunchMethod -> {
                                    // Remote tool launch methods instead use an exact lookup by
                                    // the environment and the method's remote channel.
                                    val toolDescription = toolDescriptions[Pair(environmentId, launchMethod.remoteChannelId)]

                                    // The description is returned only when its counterpart is
                                    // reported missing, so a remote tool whose counterpart is
                                    // present gets no description.
                                    if (toolDescription != null && toolDescription.counterpartStatus.isMissing) {
                                        toolDescription
                                    } else {
                                        null
                                    }
                                }

                                is RemoteAvailableToolLaunchMethod -> toolDescriptions
                                    .filterKeys { it.first == environmentId }
                                    .values
                                    .associateBy { it.toolId }[launchMethod.toolId]

                                else -> null
                            }
                        }?.toViewState(SingleStateFlow(i18n))
                )
            }

        // Splitting by the active flag keeps the recency order inside each list.
        return RecentProjectsState(
            active = projects.filter { it.active },
            closed = projects.filter { !it.active }
        )
    }

    /**
     * Only the settings are written here; the change then reaches the state through
     * hiddenProjects, and Recents takes the hide time from the settings manager.
     */
    override fun markHidden(projectId: ProjectId, hidden: Boolean) {
        settingsManager.updateSettings { settings ->
            settings.markProjectHidden(projectId.value, hidden, ProjectSettings.HiddenFrom.Recents)
        }
    }

    /**
     * The launcher's value is read on each access, not cached in this class.
     */
    override val currentlyOpening get() = safeProjectLauncher.currentlyOpening

    override suspend fun launchProjectWithDefaultMethod(projectId: ProjectId) =
        safeProjectLauncher.launchProjectWithDefaultMethod(projectId)

    /**
     * The launcher stores the choice; the sorted launch methods reach this view again through the
     * project manager's state.
     */
    override fun setCustomLaunchMethod(projectId: ProjectId, launchMethodId: LaunchMethodId) {
        safeProjectLauncher.setCustomLaunchMethod(projectId, launchMethodId)
    }
}
