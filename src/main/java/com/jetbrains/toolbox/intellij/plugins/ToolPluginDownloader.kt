/*
 * Contract for a tool-specific plugin download. matches selects the implementation for an
 * installed tool, and eTag may be null.
 */
package com.jetbrains.toolbox.intellij.plugins

import com.jetbrains.toolbox.tools.model.InstalledTool

interface ToolPluginDownloader {

    fun matches(installedTool: InstalledTool): Boolean

    suspend fun downloadZippedPlugin(
        data: PluginDownloadData,
        eTag: String?
    ): PluginDownloadResult
}
