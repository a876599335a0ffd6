/*
 * Keeps a Windows Start menu shortcut for each installed tool channel in step with that channel
 * during a tool refresh. onRefresh works out the link name, including whether to add the quality
 * suffix, a choice that is made once and then stored. It deletes a stale link and records the
 * outcome in a WindowsShortcutChannelExtension on the channel. It then creates the link and
 * repoints existing Desktop and pinned TaskBar links that belong to the installation. The stored
 * extension is what the next refresh and ShortcutsUninstallHandler read back as the previous link
 * path.
 */
package com.jetbrains.toolbox.shortcutsWindows

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.io.contains
import com.jetbrains.toolbox.common.io.extensionWithoutDot
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.manager.tool.ToolManagerProvider
import com.jetbrains.toolbox.tools.launchCommand
import com.jetbrains.toolbox.tools.model.OsIntegration
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import kotlinx.coroutines.flow.StateFlow
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

class ShortcutsRefresher(
    private val shortcutCommonSubdir: Path,
    private val win32Shortcuts: Win32Shortcuts,
    private val toolManagerProvider: ToolManagerProvider,
    private val createStartMenuShortcuts: StateFlow<Boolean>,
    private val fileSystem: FileSystem
) : OsIntegration, ToolRefreshHandler {
    /**
     * These folders are only scanned for existing links to update; no new link is ever created in
     * them.
     */
    private val extraPaths = listOf(
        StandardPaths.desktopLocation,
        StandardPaths.roamingAppData
            .resolve("Microsoft")
            .resolve("Internet Explorer")
            .resolve("Quick Launch")
            .resolve("User Pinned")
            .resolve("TaskBar")
    )
    /**
     * Each run of characters that Windows forbids in file names, including control characters and
     * both slashes, matches once, so "a<>b" becomes "a_b".
     */
    private val restrictedChars = Regex("([<>:\"|?*\\x00-\\x1f/\\\\]+)")
    private val customNameMaxLength = 90

    /**
     * Recomputes the Start menu shortcut for the tool, removing the previous one when its path changed
     * or it is no longer needed, and stores the result in the channel's [WindowsShortcutChannelExtension].
     */
    override suspend fun onRefresh(toolInstance: ToolInstance): ToolInstance {
        // Read before the extension is filtered out below, which would otherwise lose the previous
        // path.
        val oldShortcutPath = toolInstance.channel.windowsShortcutExtension?.lastShortcutPath

        // Reusing the stored flag keeps the link name stable across refreshes, even if other
        // channels of the tool change later.
        val needToAddQualitySuffix = calculateNeedOfAddingQualitySuffix(
            toolInstance.tool.toolId,
            toolInstance.channel.windowsShortcutExtension?.needToAddQualitySuffix
        )

        // Starts from a channel without the shortcut extension; a fresh extension is attached
        // after the old link has been handled.
        var updatedToolInstance = toolInstance.copy(
            channel = toolInstance.channel.copy(
                extensions = toolInstance.channel.extensions.filter { it !is WindowsShortcutChannelExtension }
            )
        )

        val shortcutName = generateNameFor(updatedToolInstance, needToAddQualitySuffix)

        val newShortcutPath = shortcutCommonSubdir / shortcutName
        val launchCommand = updatedToolInstance.launchCommand
        // A link is wanted only when the tool has a launch command and the Start menu setting is
        // on.
        val shortcutNeeded = launchCommand != null && createStartMenuShortcuts.value


        // The old link is deleted when its path no longer matches, for example after a custom name
        // was set, or when no link is wanted any more; the same path that is still wanted is kept
        // so ensureApplicationShortcut can update it in place.
        val oldShortcutPathToRemove = when {
            oldShortcutPath == null -> null
            newShortcutPath != oldShortcutPath -> oldShortcutPath
            !shortcutNeeded -> oldShortcutPath
            else -> null
        }

        if (oldShortcutPathToRemove != null) {
            win32Shortcuts.removeApplicationShortcut(oldShortcutPathToRemove)
        }

        // lastShortcutPath is stored as null when no link is wanted, so a later uninstall reports
        // NotSupported instead of deleting anything.
        updatedToolInstance = with(updatedToolInstance) {
            copy(
                channel = channel.copy(
                    extensions = if (channel.extensions.any { it is WindowsShortcutChannelExtension }) {
                        channel.extensions.map {
                            if (it is WindowsShortcutChannelExtension) {
                                WindowsShortcutChannelExtension(
                                    needToAddQualitySuffix = needToAddQualitySuffix,
                                    lastShortcutPath = if (shortcutNeeded) newShortcutPath else null
                                )
                            } else {
                                it
                            }
                        }
                    } else {
                        channel.extensions +
                                WindowsShortcutChannelExtension(
                                    needToAddQualitySuffix = needToAddQualitySuffix,
                                    lastShortcutPath = if (shortcutNeeded) newShortcutPath else null
                                )
                    }
                )
            )
        }

        // The null check repeats the one in shortcutNeeded so that launchCommand is smart-cast to
        // a non-null Path.
        if (shortcutNeeded && launchCommand != null) {
            win32Shortcuts.ensureApplicationShortcut(
                toolInstance = updatedToolInstance,
                shortcutPath = newShortcutPath,
                command = launchCommand
            )

            // Desktop and TaskBar links are refreshed only when the Start menu link is being kept.
            updateShortcutsInExtraPaths(updatedToolInstance, launchCommand)
        }

        return updatedToolInstance
    }

    /**
     * Rewrites every regular .lnk file in the extra folders whose target satisfies the contains
     * check against the canonical installation directory, so that pinned links follow the new
     * launch command.
     */
    internal fun updateShortcutsInExtraPaths(toolInstance: ToolInstance, command: Path) {
        val expectedTarget =
            fileSystem.canonicalize(toolInstance.channel.installationDirectory)

        Logger.debug("Updating Desktop and TaskBar shortcuts for '$expectedTarget'")
        extraPaths.forEach { extraPath ->
            if (fileSystem.exists(extraPath)) {
                // A folder that cannot be listed is treated as empty.
                fileSystem.listOrNull(extraPath)
                    .orEmpty()
                    .filter {
                        it.extensionWithoutDot.equals("lnk", ignoreCase = true) &&
                                fileSystem.metadataOrNull(it)?.isRegularFile == true
                    }.forEach {
                        // Links whose info cannot be read are skipped.
                        win32Shortcuts.readShortcutInfo(it)?.run {
                            if (expectedTarget.contains(target.toPath())) {
                                Logger.debug("Updating shortcut: $it")
                                win32Shortcuts.ensureApplicationShortcut(toolInstance, it, command)
                            }
                        }
                    }
            }
        }
    }

    /**
     * Example: if another channel of the same tool stored false, all() fails and this returns
     * true; if every stored flag is true, or none is stored, it returns false.
     */
    internal fun calculateNeedOfAddingQualitySuffix(
        toolId: ApplicationType,
        storedNeedToAddQualitySuffix: Boolean?,
    ): Boolean {

        // use the value already stored in the channel, if any
        return storedNeedToAddQualitySuffix ?: run {
            val allOtherChannelsNeedToLeaveTheQualityAsSuffix =
                toolManagerProvider.toolManager.model.value.values
                    .filter { it.tool.toolId == toolId }
                    .mapNotNull { it.channel.windowsShortcutExtension }
                    .all { shortcutExtension -> shortcutExtension.needToAddQualitySuffix }

            // all() is also true when no channel of this tool has a shortcut extension
            !allOtherChannelsNeedToLeaveTheQualityAsSuffix
        }
    }

    /**
     * A custom name wins and is only sanitized; otherwise the tool name is used, followed by the
     * quality name when requested, for example "Tool " plus the quality name.
     */
    internal fun generateNameFor(toolInstance: ToolInstance, needToAddQualitySuffix: Boolean): String {
        return toolInstance.channel.customName?.replaceRestrictedCharsAndTruncate() ?: buildString {
            append(toolInstance.tool.toolName)

            if (needToAddQualitySuffix) {
                append(" ")
                append(toolInstance.channel.updateFilter.quality.name)
            }
        }.replaceRestrictedCharsAndTruncate()
    }

    private fun String.replaceRestrictedCharsAndTruncate(): String {
        // Example: "<Tool>" becomes "_Tool_", then "Tool", and the result is cut to 90 characters.
        return replace(restrictedChars, "_").trimStart('_').trimEnd('_').take(customNameMaxLength)
    }
}
