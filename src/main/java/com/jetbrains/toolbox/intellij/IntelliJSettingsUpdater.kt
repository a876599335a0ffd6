package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.tools.model.IDEDirectories
import com.jetbrains.toolbox.tools.model.ToolInstance

/**
 * A class that can update the IntelliJ tool backend according to the current settings
 */
interface IntelliJSettingsUpdater {

    /**
     * Notify the updater that new settings were applied
     * @param toolInstance the instance of the tool to update
     * @param defaultVmOptionsLocation if the .vmoptions file stays at its default location
     * @param xmx the maximum heap size, null for the default
     * @param ideDirectories the IDE directories of the tool
     */
    suspend fun applySettings(
        toolInstance: ToolInstance,
        defaultVmOptionsLocation: Boolean,
        xmx: String?,
        ideDirectories: IDEDirectories,
    )
}
