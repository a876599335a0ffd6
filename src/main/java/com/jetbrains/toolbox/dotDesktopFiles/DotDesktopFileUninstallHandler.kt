/*
 * Removes the .desktop file created for a tool, along with its icon when that icon lives in the
 * icon cache. It then triggers an icon cache refresh or a mime database update as needed. Delete
 * failures are logged, and the uninstall still reports Success. Only a channel without a generated
 * file name yields NotSupported.
 */
package com.jetbrains.toolbox.dotDesktopFiles

import com.jetbrains.toolbox.common.io.contains
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

class DotDesktopFileUninstallHandler(
    private val dotDesktopFileCommonPath: Path,
    private val dotDesktopIconsCachePath: Path,
    private val fileSystem: FileSystem,
    private val updateIconCache: () -> Unit,
    private val updateMimeTypesDb: (Path) -> Unit
) : ToolUninstallHandler {
    override suspend fun onUninstall(toolInstance: ToolInstance): UninstallResult {
        val dotDesktopFileName = toolInstance.channel.dotDesktopFileChannelExtension?.dotDesktopFileName
            ?: return UninstallResult.NotSupported

        val dotDesktopFilePath = dotDesktopFileCommonPath.resolve(dotDesktopFileName)
        if (!fileSystem.exists(dotDesktopFilePath)) {
            // nothing to be cleaned up
            return UninstallResult.Success
        }

        // The file is parsed before it is deleted, because its Icon and MimeType entries decide
        // the cleanup steps that follow.
        val entries = fileSystem.parseDotDesktopFile(dotDesktopFilePath)

        val iconPath = entries["Icon"]?.toPath()
        // Only icons inside the icon cache are deleted. An Icon entry pointing elsewhere is kept.
        if (iconPath != null && dotDesktopIconsCachePath.contains(iconPath)) {
            try {
                fileSystem.delete(iconPath)
                // refresh the icon cache after removing the icon
                updateIconCache()
            } catch (e: Exception) {
                Logger.error(e, "Can't remove icon file: '$iconPath', skipping removing it")
            }
        }

        // The mime update sits in the same try block, so it is skipped when deleting the file
        // throws.
        try {
            fileSystem.delete(dotDesktopFilePath)

            // The mime database is updated only when the file declared MimeType, using the
            // directory that held the file. A path with no parent skips the update.
            if (entries["MimeType"] != null) {
                val dotDesktopDir = dotDesktopFilePath.parent
                if (dotDesktopDir != null) {
                    updateMimeTypesDb(dotDesktopDir)
                }
            }
        } catch (e: Exception) {
            Logger.error(e, "Can't remove desktop file: '$dotDesktopFilePath', skipping removing it")
            // don't fail the uninstall, just leave the file as it is
        }
        return UninstallResult.Success
    }
}
