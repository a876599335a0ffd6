/*
 * Gives shortcut code a way to read a channel's shortcut extension, and wraps Win32Shortcuts calls
 * so that the paths they receive end in ".lnk".
 */
package com.jetbrains.toolbox.shortcutsWindows

import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

/**
 * If several extensions of this type are present, only the first one counts.
 */
internal val Channel.windowsShortcutExtension: WindowsShortcutChannelExtension?
    get() = extensions.filterIsInstance<WindowsShortcutChannelExtension>().firstOrNull()

fun Win32Shortcuts.removeApplicationShortcut(shortcutPath: Path) {
    removeShortcut(addLinkExtensionIfNeeded(shortcutPath))
}

fun Win32Shortcuts.ensureApplicationShortcut(toolInstance: ToolInstance, shortcutPath: Path, command: Path) {
    try {
        ensureShortcut(
            shortcutPath = addLinkExtensionIfNeeded(shortcutPath),
            displayName = toolInstance.channel.displayNameWithVersion(toolInstance.tool),
            command = command,
        )
    } catch (e: Exception) {
        // The failure is logged and swallowed, so one broken link does not abort a refresh or the
        // update of the remaining links.
        Logger.error(e, "Can't ensure shortcut for ${toolInstance.channel.installationDirectory}, skipping ensuring the shortcut")
    }
}

/**
 * The check is case-sensitive, so "Tool" becomes "Tool.lnk" while "Tool.lnk" is left unchanged.
 */
private fun addLinkExtensionIfNeeded(path: Path): Path = if (path.name.endsWith(".lnk")) path else "$path.lnk".toPath()
