/*
 * On each refresh, rewrites the tool's .desktop entry under the common directory. It picks an icon
 * and merges fixed keys with data from the feed. It passes the map to
 * DotDesktopAccessor.ensureDotDesktopFile, then deletes the previous cached icon if a different
 * icon replaced it. Nothing happens unless the instance has a launch command and a file name set
 * by DotDesktopFileNameGenerator.
 */
package com.jetbrains.toolbox.dotDesktopFiles

import com.jetbrains.toolbox.common.io.contains
import com.jetbrains.toolbox.tools.launchCommand
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.OsIntegration
import com.jetbrains.toolbox.tools.model.SideEffect
import com.jetbrains.toolbox.tools.model.ToolIconSideEffect
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.provider.LocalToolScanner
import kotlinx.coroutines.flow.StateFlow
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath

class DotDesktopFileRefresher(
    private val availableTools: StateFlow<AvailableTools>,
    private val dotDesktopAccessor: DotDesktopAccessor,
    private val imageManager: ImageManager,
    private val toolScanner: LocalToolScanner,
    private val dotDesktopFileCommonPath: Path,
    private val dotDesktopIconsCachePath: Path,
    private val fileSystem: FileSystem
) : OsIntegration, ToolRefreshHandler {
    /**
     * Declares that this handler runs after ToolIconSideEffect, so that step has finished before
     * the icon lookup below.
     */
    override val runAfter: Collection<SideEffect> = listOf(ToolIconSideEffect)

    override suspend fun onRefresh(toolInstance: ToolInstance): ToolInstance {
        // Without a launch command or a generated file name there is nothing to write, so the
        // instance is returned unchanged.
        val command = toolInstance.launchCommand ?: return toolInstance
        val dotDesktopFileName = toolInstance.channel
            .dotDesktopFileChannelExtension
            ?.dotDesktopFileName
            ?: return toolInstance

        val dotDesktopFilePath = dotDesktopFileCommonPath.resolve(dotDesktopFileName)
        // Icons are tried in order: the bundled icon, then the tool's own icon, each only if
        // imageManager yields a path for it. Last comes the icon found by scanning the
        // installation directory.
        val toolIcon = toolInstance.tool.bundledIcon?.let { imageManager.getPathOrNull(it) }
            ?: toolInstance.tool.icon?.let { imageManager.getPathOrNull(it) }
            ?: toolScanner.scanTool(toolInstance.channel.installationDirectory)?.iconPath

        val toolFromFeed = availableTools.value.get(toolInstance.tool.toolId, toolInstance.tool.versionName, toolInstance.tool.buildNumber)
        // fall back to an icon written to the icon cache
        val resolvedNewIcon = toolIcon ?: fileSystem.writeIconIfNecessary(imageManager, dotDesktopIconsCachePath, toolInstance, dotDesktopFileName)

        // Icon, Comment and StartupWMClass are added only when known. The feed's extra entries are
        // put last, so they override any of those keys.
        val additionalDotDesktopEntries = buildMap {
            resolvedNewIcon?.let { put("Icon", it.toString()) }
            toolFromFeed?.let {
                put("Comment", it.tool.description)
                it.build.startupWmClass?.let { put("StartupWMClass", it) }
                putAll(it.build.dotDesktopExtraEntries)
            }
        }

        // With map addition the right side wins, so a feed extra entry such as Categories replaces
        // the default here. Exec quotes the command so paths with spaces stay one argument. Under
        // the desktop entry standard, %u passes a single URL.
        val updatedDotDesktopEntries = mapOf(
                "Name" to displayNameWithVersion(toolInstance.channel, toolInstance.tool as EphemeralTool),
                "Exec" to "\"$command\" %u",
                "Version" to "1.0",
                "Type" to "Application",
                "Categories" to "Development;IDE;",
                "Terminal" to "false"
            ) + additionalDotDesktopEntries

        // The returned map is read as the file's previous entries, and only its Icon key is used.
        val oldEntries = dotDesktopAccessor.ensureDotDesktopFile(dotDesktopFilePath, updatedDotDesktopEntries)

        // remove the previous icon from the icon cache once it has been replaced
        val icon = oldEntries["Icon"]?.toPath()
        // The old icon is deleted only when it differs from the new one and lies inside the icon
        // cache, so icons stored elsewhere are left alone.
        if (icon != null && icon != resolvedNewIcon && dotDesktopIconsCachePath.contains(icon)) {
            fileSystem.delete(icon)
        }
        return toolInstance
    }
}
