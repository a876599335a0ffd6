package com.jetbrains.toolbox.dotDesktopFiles

import okio.Path

/**
 * The returned map holds the entries read from the file before any write, or is empty when the
 * file did not exist yet.
 */
interface DotDesktopAccessor {
    /**
     * Saves the provided desktop entries to the .desktop file located at [dotDesktopFilePath].
     * The entries that were already present in the file but are not set in [updatedDotDesktopEntries]
     * are treated as 'customizable entries' and are preserved as is to let the user alter them easily.
     *
     * Note: if any of the [customizableEntries] are present, these will be stored for the next app update,
     * so it is advisable to always keep this map empty unless absolutely needed.
     */
    fun ensureDotDesktopFile(
        dotDesktopFilePath: Path,
        updatedDotDesktopEntries: Map<String, String>,
        customizableEntries: Map<String, String> = emptyMap()
    ): Map<String, String>
}
