/*
 * Applies the user's per-project launch method choice from settings to the project model, and
 * re-derives the model whenever either the model or the settings change. For each project that has
 * a selected launch method id in settings and launch methods in the model, every method's
 * specifiedByUser flag is first cleared and then set on the selected one. On failure, the error is
 * logged and the incoming model passes through unchanged.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.project.ProjectManager.Model
import com.jetbrains.toolbox.settings.ProjectSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.model.ProjectId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import org.tinylog.kotlin.Logger

class CustomLaunchMethodUpdater(
    private val settingsManager: SettingsManager,
    private val coroutineScope: CoroutineScope,
) : ProjectModelUpdater {
    override val order: Int = 7

    /**
     * The result starts as input.value until combine first emits. Because it is started eagerly,
     * it keeps collecting in coroutineScope whether or not anything subscribes.
     */
    override fun collect(input: StateFlow<Model>): StateFlow<Model> =
        combine(input, settingsManager.settings.map { it.projects }) { model, projectSettings ->
            try {
                update(model, projectSettings)
            } catch (t: Exception) {
                Logger.error(t, "Couldn't update project model")
                model
            }
        }.stateIn(coroutineScope, SharingStarted.Eagerly, input.value)

    private fun update(model: Model, projectSettings: Map<String, ProjectSettings>): Model {
        val updatedLaunchMethods = model.launchMethodsForProjects.toMutableMap()
        projectSettings
            .forEach { (pId, projectSettings) ->
                val selectedLaunchMethod = projectSettings.launchMethodId ?: return@forEach
                // Projects with no selection, or not present in the model, keep their launch
                // methods untouched.
                val updatedLaunchMethodsForProject = updatedLaunchMethods[ProjectId(pId)]?.toMutableMap() ?: return@forEach
                updatedLaunchMethodsForProject.keys.forEach { // mark all launch methods as unselected
                    val id = LaunchMethodId(it.id)
                    updatedLaunchMethodsForProject.computeIfPresent(id, ::updateUnselectedPriority)
                }

                val id = LaunchMethodId(selectedLaunchMethod)
                // If the selected id is not among the project's methods, nothing is set, so all of
                // them end up unselected. For example, methods A and B with B selected give A
                // false and B true.
                updatedLaunchMethodsForProject.computeIfPresent(id, ::updateSelectedPriority)

                updatedLaunchMethods[ProjectId(pId)] = updatedLaunchMethodsForProject.toMap()
            }

        return model.copy(launchMethodsForProjects = updatedLaunchMethods.toMap())
    }
}

/**
 * The method that the user chose for a project outranks every other.
 */
private fun updateSelectedPriority(id: LaunchMethodId, priority: LaunchMethodPriority): LaunchMethodPriority =
    priority.copy(specifiedByUser = true)

private fun updateUnselectedPriority(id: LaunchMethodId, priority: LaunchMethodPriority): LaunchMethodPriority =
    priority.copy(specifiedByUser = false)
