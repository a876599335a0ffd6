/*
 * Shortcut operations on the platform: create or update a link, delete one, and read a link's
 * info, which may be null.
 */
package com.jetbrains.toolbox.shortcutsWindows

import com.jetbrains.toolbox.interop.Win32Integration
import okio.Path

interface Win32Shortcuts {
    fun ensureShortcut(shortcutPath: Path, displayName: String, command: Path)
    fun removeShortcut(shortcutPath: Path)
    fun readShortcutInfo(shortcutPath: Path): Win32Integration.LnkInfo?
}
