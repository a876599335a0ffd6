/*
 * Drives a confirmation prompt for one tool build: it shows the build's details, and accepting or
 * cancelling closes the prompt before accepting hands the build to ToolManager.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.WellKnownChannelId
import com.jetbrains.toolbox.tools.model.ToolBuild
import org.tinylog.kotlin.Logger

class InstallToolViewModelImpl(
    private val toolBuild: ToolBuild,
    private val uiGlobalState: UIGlobalState,
    private val toolManager: ToolManager
) {
    /**
     * Read once at construction, unlike the getters below, which read toolBuild on every access.
     */
    val downloadSize: Long = toolBuild.build.downloadSize
    val toolName get() = toolBuild.tool.name
    val toolVersion get() = toolBuild.version.name
    val icon get() = toolBuild.version.icon

    fun install() {
        Logger.info("Accepted installation of $toolBuild")
        // The modal is cleared before dispatching, so the prompt closes even if the install call
        // throws.
        resetGlobalState()
        // Toolbox itself is updated in place rather than installed as a separate tool
        if(toolBuild.tool.applicationType == WellKnownApplications.toolbox)
            toolManager.updateTo(WellKnownChannelId.Toolbox, toolBuild)
        else toolManager.install(toolBuild)
    }

    fun cancel() {
        resetGlobalState()
    }

    fun resetGlobalState() {
        // Only a FeedjetItem modal returns to Normal; any other state passes through unchanged.
        uiGlobalState.updateState {
            when(it) {
                is UIModalState.FeedjetItem -> UIModalState.Normal
                else -> it
            }
        }
    }
}
