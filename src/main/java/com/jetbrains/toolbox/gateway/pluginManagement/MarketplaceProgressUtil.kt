package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.gateway.PluginId
import com.jetbrains.toolbox.i18n.trl
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Utility class for managing progress of plugin actions (install/update) in the marketplace.
 *
 * The utility maintains a state flow of [ActionProgress] keyed by plugin id that can be observed.
 */
class MarketplaceProgressUtil {
    // Track progress of plugin operations (install/update) by plugin ID
    private val _installationProgress = MutableStateFlow<Map<PluginId, ActionProgress>>(emptyMap())

    /**
     * Flow of installation progress for all plugins keyed by plugin id.
     */
    val installationProgress = _installationProgress.asStateFlow()

    /**
     * Executes an action with automatic progress tracking and cleanup.
     *
     * @param pluginId The unique identifier of the plugin
     * @param progressType The type of progress to track (INSTALL or UPDATE)
     * @param action Suspending function to execute with access to the ActionProgress instance
     */
    internal suspend fun withProgress(pluginId: PluginId, progressType: ProgressType, action: suspend (ActionProgress) -> Unit) {
        val progress = createAndTrackProgress(pluginId, progressType)
        // finally removes the tracker even when action throws or the coroutine is cancelled.
        try {
            action(progress)
        } finally {
            removeProgressTracker(pluginId, progress)
        }
    }

    /**
     * Creates a progress tracker and adds it to the progress state flow.
     */
    private fun createAndTrackProgress(pluginId: PluginId, progressType: ProgressType): ActionProgress {
        val progressStatus = when (progressType) {
            ProgressType.INSTALL -> trl("Installing…")
            ProgressType.UPDATE -> trl("Updating…")
        }

        // Starts at 0 and indeterminate, since no amount of work is known yet.
        val progress = ActionProgress(
            current = 0,
            progressStatus = progressStatus,
            determinate = false
        )

        // update retries atomically, so concurrent trackers for other plugins are not lost; a
        // second tracker for the same pluginId replaces the first.
        _installationProgress.update { currentMap ->
            currentMap + (pluginId to progress)
        }

        return progress
    }

    /**
     * Closes the progress tracker and removes it from the state flow if it is tracked.
     */
    private fun removeProgressTracker(pluginId: PluginId, progress: ActionProgress) {
        // The entry is removed only while it still holds this instance, and close() always runs.
        progress.close()
        _installationProgress.update { currentMap ->
            if (currentMap[pluginId] === progress) currentMap - pluginId else currentMap
        }
    }
}
