/*
 * Contract for building tool models from a detected installation and the available-tools feed. It
 * can create a ToolInstance or an InstalledTool from detection data, or refresh existing ones with
 * newer detection or feed data.
 */
package com.jetbrains.toolbox.manager.tool

import com.jetbrains.toolbox.tools.model.AvailableBuild
import com.jetbrains.toolbox.tools.model.AvailableTool
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.AvailableVersion
import com.jetbrains.toolbox.tools.model.DetectedToolInstance
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolInstance

interface ToolInstanceHelper {

    /**
     * Returns null when the detection and feed don't yield a ToolInstance.
     */
    suspend fun createToolInstanceFromDetected(
        detected: DetectedToolInstance,
        availableTools: AvailableTools
    ): ToolInstance?

    suspend fun updateToolFromToolBuildAndDetected(installedTool: InstalledTool, toolBuild: ToolBuild, detected: DetectedToolInstance?): InstalledTool

    /**
     * Unlike creation, this always yields a ToolInstance, even when detected is null.
     */
    suspend fun updateToolInstanceFromDetectedAndAvailable(
        toolInstance: ToolInstance,
        detected: DetectedToolInstance?,
        availableTools: AvailableTools
    ): ToolInstance

    /**
     * Version and build are nullable, so an InstalledTool can be built from the detection data and
     * the feed's tool alone.
     */
    suspend fun createInstalledTool(
        detected: DetectedToolInstance,
        availableTool: AvailableTool,
        availableVersion: AvailableVersion?,
        availableBuild: AvailableBuild?
    ): InstalledTool
}
