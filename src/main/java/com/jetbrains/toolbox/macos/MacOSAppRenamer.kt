/*
 * Renames a macOS tool's `.app` bundle directory on refresh so its name is readable. A trimmed
 * custom name wins and gets a number if it is taken. Otherwise a bundle already named "<tool>
 * <version>" or "<tool>" is kept; if not, "<tool>.app", then "<tool> <version>.app", then a
 * numbered "<tool>" name is tried. `renameAppTo` moves the directory only when the uninstaller
 * reports success. It returns a copy with the new path, so callers must use the returned instance.
 */
package com.jetbrains.toolbox.macos

import com.jetbrains.toolbox.tools.ToolUninstaller
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.ApplicationDirectorySideEffect
import com.jetbrains.toolbox.tools.model.OsIntegration
import com.jetbrains.toolbox.tools.model.SideEffect
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

/**
 * Renames tool instances on MacOS disk to have human-readable names
 */
class MacOSAppRenamer(private val fileSystem: FileSystem, private val toolUninstaller: ToolUninstaller) : OsIntegration, ToolRefreshHandler {
    override val sideEffects: Collection<SideEffect> = listOf(ApplicationDirectorySideEffect)

    override suspend fun onRefresh(toolInstance: ToolInstance): ToolInstance {
        // For example, "Tool 2.app" becomes "Tool 2" for the comparisons below.
        val currentName = toolInstance.channel.installationDirectory.name.removeSuffix(".app")
        // Without a parent directory there is nowhere to resolve a new name, so the instance is
        // returned unchanged.
        val parentDir = toolInstance.channel.installationDirectory.parent ?: return toolInstance

        // The custom name returns from `onRefresh` here and bypasses the default naming below.
        toolInstance.channel.customName?.trim()?.let {
            return if (currentName == it) {
                toolInstance
            } else {
                renameAppToOrNumbered(toolInstance, it)
            }
        }

        val toolAndVersionName = "${toolInstance.tool.toolName} ${toolInstance.tool.versionName}"
        if (currentName == toolAndVersionName) {
            return toolInstance
        }

        if (currentName == toolInstance.tool.toolName) {
            return toolInstance
        }

        // The short name is preferred; "<tool> <version>" is used only when it is already taken.
        var newDirectory = parentDir.resolve("${toolInstance.tool.toolName}.app")
        if (!fileSystem.exists(newDirectory)) {
            return renameAppTo(toolInstance, newDirectory)
        }

        newDirectory = parentDir.resolve("$toolAndVersionName.app")
        if (!fileSystem.exists(newDirectory)) {
            return renameAppTo(toolInstance, newDirectory)
        }

        return renameAppToOrNumbered(toolInstance, toolInstance.tool.toolName)
    }

    /**
     * Candidates are "<basename>.app", then "<basename> 2.app", "<basename> 3.app", and so on,
     * since `n` is incremented before first use. If a taken candidate is the current directory,
     * the app already has that name. Example: with "Foo.app" and "Foo 2.app" taken by other
     * bundles, the result is "Foo 3.app".
     */
    private suspend fun renameAppToOrNumbered(toolInstance: ToolInstance, basename: String): ToolInstance {
        val currentDirectory = toolInstance.channel.installationDirectory
        val parent = currentDirectory.parent ?: return toolInstance
        var n = 1
        var newDirectory = parent.resolve("$basename.app")
        while (fileSystem.exists(newDirectory)) {
            if (currentDirectory == newDirectory) {
                return toolInstance
            }
            n += 1
            newDirectory = parent.resolve("$basename $n.app")
        }

        return renameAppTo(toolInstance, newDirectory)
    }

    private suspend fun renameAppTo(toolInstance: ToolInstance, newDirectory: Path): ToolInstance {
        // Any result other than `Success` is treated as the app being in use, and it is left in
        // place.
        val canUninstall = toolUninstaller.canUninstall(toolInstance)
        val currentDirectory = toolInstance.channel.installationDirectory
        if (canUninstall != UninstallResult.Success) {
            Logger.warn("$currentDirectory is running, not renaming")
            return toolInstance
        }
        Logger.info("Renaming macOS app from $currentDirectory to $newDirectory")
        // A failing move throws out of `onRefresh` instead of returning the old instance.
        fileSystem.atomicMove(currentDirectory, newDirectory)
        return toolInstance.copy(channel = toolInstance.channel.copy(installationDirectory = newDirectory))
    }
}
