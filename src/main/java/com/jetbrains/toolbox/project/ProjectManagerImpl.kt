package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import kotlinx.coroutines.flow.StateFlow
import org.tinylog.kotlin.Logger

/**
 * Joins what the [detectors] find (a project found by several is listed once, with the sources of
 * all), then runs the model through the [projectModelUpdaters] in their order, which add launch
 * methods, existence and the user's choices.
 */
class ProjectManagerImpl(
    detectors: List<ProjectDetector>,
    projectModelUpdaters: List<ProjectModelUpdater>,
    private val projectLaunchers: List<ProjectLauncher>,
    private val refreshTrigger: ProjectRefreshTrigger,
) : ProjectManager {
    private val detected: StateFlow<ProjectManager.Model> = combineStates(detectors.map { it.state }) { found ->
        val byId = found.flatten().groupBy { it.project.id }
        ProjectManager.Model(
            projects = byId.values.map { it.first().project },
            launchMethods = emptySet(),
            launchMethodsForProjects = emptyMap(),
            linkedProjects = emptyMap(),
            sources = byId.mapValues { (_, projects) -> projects.flatMap { it.source }.toSet() },
        )
    }

    override val state: StateFlow<ProjectManager.Model> =
        projectModelUpdaters.sortedBy { it.order }.fold(detected) { model, updater -> updater.collect(model) }

    override suspend fun launch(project: Project, method: LaunchMethod) {
        val launcher = projectLaunchers.firstOrNull { it.canLaunch(project) }
            ?: throw IllegalStateException("No launcher for project ${project.id}")
        Logger.info("Launching ${project.id} with ${method.id}")
        launcher.launch(project, method)
    }
}
