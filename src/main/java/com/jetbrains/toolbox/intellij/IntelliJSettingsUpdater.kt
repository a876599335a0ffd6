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
     * @param isSharedIndexesEnabled if the shared indexes are enabled
     * @param sharedIndexesDownloadPath the download path of the shared indexes
     * @param ideDirectories the IDE directories of the tool
     */
    suspend fun applySettings(
        toolInstance: ToolInstance,
        isSharedIndexesEnabled: Boolean,
        sharedIndexesDownloadPath: String,
        ideDirectories: IDEDirectories,
    )
}
