/*
 * Declares the lookup from an installation directory to the Windows app installed there, or null.
 */
package com.jetbrains.toolbox.registrationWindows

import com.jetbrains.toolbox.registrationWindows.model.InstalledWindowsApp
import okio.Path

interface WindowsInstalledAppScanner {
  fun findApp(installationDirectory: Path): InstalledWindowsApp?
}
