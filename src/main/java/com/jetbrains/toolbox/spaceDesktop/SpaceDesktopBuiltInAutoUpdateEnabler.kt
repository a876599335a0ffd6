package com.jetbrains.toolbox.spaceDesktop

import com.jetbrains.toolbox.manager.tool.ToolManagerProvider
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

/**
 * Re-enables built-in auto-update for Space Desktop when the last Space Desktop is uninstalled in Toolbox App mode.
 *
 * If multiple Space Desktop instances are installed, the value is only changed when the last Space Desktop
 * is removed via Toolbox uninstall.
 */
class SpaceDesktopBuiltInAutoUpdateEnabler(
    private val toolManagerProvider: ToolManagerProvider,
    private val applyAutoUpdateDisabledValue: (fs: FileSystem, spaceDesktopConfigPath: Path, autoUpdateDisabledValue: Boolean) -> Unit,
    private val spaceDesktopConfigPath: Path,
    private val fs: FileSystem
) : ToolUninstallHandler {
    override suspend fun onUninstall(toolInstance: ToolInstance): UninstallResult {

        if (!isSpaceDesktopTool(toolInstance.tool)) {
            return UninstallResult.NotSupported
        }

        // Other instances share the toolId but have a different installation directory, so the
        // instance being uninstalled is excluded by its directory.
        val otherSpaceInstancesExist = toolManagerProvider.toolManager.model.value.values
            .any { other -> other.tool.toolId == toolInstance.tool.toolId && other.channel.installationDirectory != toolInstance.channel.installationDirectory }

        // Built-in updates stay disabled while any other Space Desktop remains. The uninstall
        // still counts as a success.
        if (otherSpaceInstancesExist) {
            Logger.debug("There is other channel with application type ${toolInstance.tool.toolId}, skipping enabling built-in auto updates")

            return UninstallResult.Success
        }

        Logger.info("Enabling built-in auto updates for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)} because it's the last installed Space Desktop")

        // With no config file there is nothing to re-enable, so no file is created just to hold
        // false.
        if (!fs.exists(spaceDesktopConfigPath)) {
            return UninstallResult.Success
        }

        applyAutoUpdateDisabledValue(fs, spaceDesktopConfigPath, false)
        return UninstallResult.Success
    }
}
