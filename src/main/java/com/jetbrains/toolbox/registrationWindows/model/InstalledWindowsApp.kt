package com.jetbrains.toolbox.registrationWindows.model

import com.jetbrains.toolbox.BuildNumber
import okio.Path

/**
 * Represents a Windows application that is installed on the system.
 */
data class InstalledWindowsApp(
    /** Identifier of the application */
    val id: String,
    /** Build number recorded for a Toolbox-managed application, or null if not set */
    val managedByToolbox: BuildNumber?,
    /** Path to the application's installation directory */
    val installationDirectory: Path,
    /** The command string used to uninstall the application, or null if not available */
    val uninstallString: String?,
)
