/*
 * Delegates Windows shortcut creation, removal and reading to Win32Integration, converting okio
 * paths to strings or, for reading, to a File.
 */
package com.jetbrains.toolbox.shortcutsWindows

import com.jetbrains.toolbox.interop.Win32Integration
import okio.Path

object Win32ShortcutsImpl : Win32Shortcuts {
  override fun ensureShortcut(shortcutPathWithExtension: Path, description: String, targetPath: Path) {
    Win32Integration.ensureShortcut(shortcutPathWithExtension.toString(), description, targetPath.toString())
  }

  override fun removeShortcut(shortcutPathWithExtension: Path) {
    Win32Integration.removeShortcut(shortcutPathWithExtension.toString())
  }

  override fun readShortcutInfo(shortcutPath: Path): Win32Integration.LnkInfo {
    // readShortcutTarget takes a java.io.File, so toFile is used here instead of toString.
    return Win32Integration.readShortcutTarget(shortcutPath.toFile())
  }
}
