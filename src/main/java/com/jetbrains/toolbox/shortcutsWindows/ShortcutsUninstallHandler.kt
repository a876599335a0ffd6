/*
 * When a tool is uninstalled, removes the Start menu link recorded in the channel's shortcut
 * extension, and returns NotSupported when no path was recorded, for example because shortcuts
 * were off at the last refresh.
 */
package com.jetbrains.toolbox.shortcutsWindows

import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler

class ShortcutsUninstallHandler(private val win32Shortcuts: Win32Shortcuts) : ToolUninstallHandler {
    override suspend fun onUninstall(toolInstance: ToolInstance): UninstallResult {
        return toolInstance.channel.windowsShortcutExtension?.lastShortcutPath?.let {
            win32Shortcuts.removeApplicationShortcut(it)
            UninstallResult.Success
        } ?: UninstallResult.NotSupported
    }
}
