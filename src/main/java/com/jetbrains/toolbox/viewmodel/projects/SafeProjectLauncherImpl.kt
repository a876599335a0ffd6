/*
 * Opens a project for the UI: it picks a launch method, may wait for a tool install to finish,
 * then launches and turns failures into result values and snackbar notices.
 * launchProjectWithDefaultMethod reads a snapshot of the project list from ProjectManager, retries
 * for remote projects whose methods are not listed yet, may swap the method through
 * awaitInstallationUpdateLaunchMethod, and then hands off to safeLaunchProject. currentlyOpening
 * is shared observable state: a project id is added just before the launch call and removed in a
 * finally block. Notifications are launched on the injected scope and never awaited, so a result
 * can return before its snackbar appears.
 */
package com.jetbrains.toolbox.viewmodel.projects

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.error.EnvironmentError
import com.jetbrains.toolbox.gateway.tool.ToolStateAggregator
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.project.LaunchMethodId
import com.jetbrains.toolbox.project.AvailableToolInstallAndOpenProject
import com.jetbrains.toolbox.project.LaunchMethod
import com.jetbrains.toolbox.project.Project
import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.project.ProjectPathDoesNotExistException
import com.jetbrains.toolbox.project.RemoteAvailableToolLaunchMethod
import com.jetbrains.toolbox.project.RemoteProject
import com.jetbrains.toolbox.project.ToolNotInstalledException
import com.jetbrains.toolbox.settings.ProjectSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.model.ProjectId
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.tinylog.kotlin.Logger
import kotlin.math.pow

class SafeProjectLauncherImpl(
    private val projectManager: ProjectManager,
    private val snackbarManager: SnackbarManager,
    private val settingsManager: SettingsManager,
    private val toolStateAggregator: ToolStateAggregator,
    private val i18n: I18n,
    private val devEnvironmentManager: DevEnvironmentManager,
    private val coroutineScope: CoroutineScope,
) : SafeProjectLauncher {
    /**
     * Ids of projects whose launch is running. List subtraction removes only the first matching
     * id, so two overlapping launches of one project each add and remove one entry.
     */
    override val currentlyOpening: MutableStateFlow<List<ProjectId>> = MutableStateFlow(emptyList())

    override suspend fun launchProjectWithDefaultMethod(projectId: ProjectId): SafeProjectLauncher.Result {
        val projectListModel = projectManager.state.value
        // The lookup uses the snapshot read above. An unknown id shows a notice and returns
        // NoProject without trying to launch.
        val project = projectListModel[projectId] ?: run {
            val notificationText = i18n.tr("Failed to open {{projectId}}. The project has been deleted or moved", "projectId" to projectId.value)
            showNotification(notificationText)
            return SafeProjectLauncher.Result.NoProject
        }

        // Splits the remote environment id at the first colon, so "p:abc" gives provider "p" and
        // id "abc". With no colon, both parts are the whole string.
        val envId = if (project is RemoteProject) {
            DevEnvironmentId(
                DevEnvironmentProviderId(project.environmentId.value.substringBefore(":")),
                project.environmentId.value.substringAfter(":")
            )
        } else {
            DevEnvironmentId.Local
        }

        // Launch methods of remote projects may not be available yet; retry with exponential backoff.
        var launchMethod = projectListModel.sortedLaunchMethods(project.id).firstOrNull()
        // Only remote projects retry. A local project with no method goes straight to the null
        // branch below.
        if (launchMethod == null && project is RemoteProject) {
            val initialDelay = 1.seconds
            for (attempt in 0 until 3) {
                try {
                    val newModel = projectManager.state.value
                    launchMethod = newModel.sortedLaunchMethods(project.id).firstOrNull()
                    if (launchMethod != null) break
                } catch (_: Exception) {
                    // intentionally ignored
                }
                // Waits 1s, 2s and then 4s. The wait also runs after the last failed check, so
                // giving up takes about 7 seconds.
                delay(initialDelay * 2.0.pow(attempt))
            }
        }

        // Both install branches wait for the tool and then use the first method from the refreshed
        // list. When that wait yields null, the original install method is kept.
        when (launchMethod) {
            null -> {
                val notificationText = i18n.tr(
                    "Failed to open {{project name}}. The tool associated with this project is no longer available.",
                    "project name" to project.name,
                )
                showNotification(notificationText)
                return SafeProjectLauncher.Result.NoLaunchMethod
            }

            is AvailableToolInstallAndOpenProject ->
                launchMethod = awaitInstallationUpdateLaunchMethod(envId, project, launchMethod.toolId)
                    ?: launchMethod

            is RemoteAvailableToolLaunchMethod -> {
                launchMethod = awaitInstallationUpdateLaunchMethod(envId, project, launchMethod.toolId)
                    ?: launchMethod
            }

            else -> Unit
        }

        return safeLaunchProject(project, launchMethod)
    }

    /**
     * Writes the chosen method id into the project's settings entry, creating a default
     * ProjectSettings when the project has none yet.
     */
    override fun setCustomLaunchMethod(projectId: ProjectId, launchMethodId: LaunchMethodId) {
        settingsManager.updateSettings { settings ->
            val projects = settings.projects.toMutableMap()
            projects.compute(projectId.value) { _, projectSettings ->
                (projectSettings ?: ProjectSettings()).copy(launchMethodId = launchMethodId.id)
            }
            settings.copy(projects = projects.toMap())
        }
    }

    private fun showNotification(text: String) {
        // Runs the notice on the injected scope so callers never suspend on snackbar display.
        coroutineScope.launch {
            val snackbarInfo = snackbarManager.inAppNotification(text)
            snackbarManager.showSnackbar(snackbarInfo)
        }
    }

    private suspend fun awaitInstallationUpdateLaunchMethod(
        environmentId: DevEnvironmentId,
        project: Project,
        toolId: ApplicationType
    ): LaunchMethod? {
        // Suspends until the tool for this id has disappeared from the environment or reports
        // installed. While it is listed but not installed, this waits with no time limit. A
        // vanished tool gives null, which keeps the caller's original method.
        toolStateAggregator.getTools(environmentId)
            .mapState { it.values.firstOrNull { toolDescription -> toolDescription.toolId == toolId } }
            .first { toolDescription ->
                toolDescription == null || toolDescription.isInstalled
            }.takeIf { toolDescription ->
                toolDescription?.isInstalled ?: false
            } ?: return null

        // The project list is reread after a fixed one-second pause rather than awaited. If the
        // list has not changed by then, the first method may still be the install one.
        delay(1.seconds)

        // Can be null when the project has no methods left, and the caller then keeps its original
        // method.
        return projectManager.state.value.sortedLaunchMethods(project.id).firstOrNull()
    }

    /**
     * Launches a project using the specified launch method with proper error handling and UI feedback.
     * 
     * This function provides a safe wrapper around [ProjectManager.launch] that handles various error
     * conditions and provides user feedback through snackbar notifications.
     * It also tracks the project as "currently opening" for UI state management.
     * 
     * The function can handle the following error scenarios:
     * - Project path doesn't exist
     * - Required tool is not installed
     * - Environment-related errors
     * - General exceptions with optional custom error messages
     * 
     * @param project The project to launch
     * @param launchMethod The specific method to use for launching the project
     * @return A [SafeProjectLauncher.Result] indicating the outcome of the launch operation
     */
    private suspend fun safeLaunchProject(project: Project, launchMethod: LaunchMethod): SafeProjectLauncher.Result =
        withContext(coroutineScope.coroutineContext) {
            // Marks the project as opening before any outcome is known, so observers see it for
            // the whole launch, including the failure paths.
            currentlyOpening.update { it + project.id }
            try {
                projectManager.launch(project, launchMethod)
                SafeProjectLauncher.Result.Success
            } catch (e: ProjectPathDoesNotExistException) {
                Logger.info("Failed to launch project, path '${e.path}' does not exist")
                // No notice is shown here; the path and project id are returned for the caller to
                // handle.
                SafeProjectLauncher.Result.PathDoesNotExist(e.projectId, e.path.toString())
            } catch (e: ToolNotInstalledException) {
                Logger.info("Failed to launch project: ${e.message}")
                val notificationText = i18n.tr(
                    "Please install {{tool name}} to open {{project name}}.",
                    "project name" to project.name, "tool name" to e.toolName
                )
                showNotification(notificationText)
                SafeProjectLauncher.Result.ToolNotInstalled
            } catch (e: EnvironmentError) {
                Logger.info("Failed to launch project: ${e.message}")
                // Joins the localized message and the optional detail with ". ", for example
                // "Connection lost. Timed out".
                val detailedDescription = buildString {
                    append(e.localized.localize(i18n))
                    e.detailed?.let {
                        append(". ")
                        append(it.localize(i18n))
                    }
                }
                val notificationText = i18n.tr(
                    "Failed to open {{project name}}: {{reason}}",
                    "project name" to project.name, "reason" to detailedDescription
                )
                showNotification(notificationText)
                SafeProjectLauncher.Result.Error
            } catch (e: Exception) {
                // CancellationException is also an Exception, so this rethrows when the coroutine
                // was cancelled instead of reporting cancellation as a failed launch.
                currentCoroutineContext().ensureActive()
                showNotification(
                    e.message?.let {
                        i18n.tr("Failed to open {{project name}}: {{reason}}.", "project name" to project.name, "reason" to it)
                    } ?: i18n.tr("Failed to open {{project name}}.", "project name" to project.name)
                )

                SafeProjectLauncher.Result.Error
            } finally {
                // Runs on success, on every caught error and on cancellation, so the id never
                // stays marked as opening.
                currentlyOpening.update { it - project.id }
            }
        }
}
