/*
 * Disables Space Desktop's own auto-update whenever Toolbox refreshes a Space Desktop instance, by
 * passing true to the injected config writer. Other tools are ignored, and the instance is always
 * returned unchanged.
 */
package com.jetbrains.toolbox.spaceDesktop

import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

/**
 * Disables built-in auto-update for Space Desktop in Toolbox mode.
 */
class SpaceDesktopBuiltInAutoUpdateDisabler(
    private val applyAutoUpdateDisabledValue: (fs: FileSystem, spaceDesktopConfigPath: Path, autoUpdateDisabledValue: Boolean) -> Unit,
    private val spaceDesktopConfigPath: Path,
    private val fs: FileSystem
) : ToolRefreshHandler {
    override suspend fun onRefresh(toolInstance: ToolInstance): ToolInstance {
        if (!isSpaceDesktopTool(toolInstance.tool)) {
            return toolInstance
        }

        Logger.info("Disabling built-in auto updates for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}")
        // Runs on every refresh, not just once, so the injected writer handles repeated calls with
        // the same value.
        applyAutoUpdateDisabledValue(fs, spaceDesktopConfigPath, true)
        return toolInstance
    }
}
