/*
 * After a tool is installed, turns on Toolbox's own auto-update for its channel if the tool is
 * Space Desktop; other tools pass through unchanged.
 */
package com.jetbrains.toolbox.spaceDesktop

import com.jetbrains.toolbox.tools.model.ToolInstallConfigurator
import com.jetbrains.toolbox.tools.model.ToolInstance

/**
 * Enables Toolbox auto-updates for Space Desktop after install.
 */
class SpaceDesktopToolboxAutoUpdateEnabler : ToolInstallConfigurator {
    override suspend fun configureAfterInstall(toolInstance: ToolInstance): ToolInstance {

        if (!isSpaceDesktopTool(toolInstance.tool)) {
            return toolInstance
        }

        // Builds a new instance whose channel differs only in having autoUpdate set to true.
        return toolInstance.copy(channel = toolInstance.channel.copy(autoUpdate = true))
    }
}
